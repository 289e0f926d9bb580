/*
 * Parses vCalendar text one row at a time into a list of VObjects. Callers pass rows to parseRow,
 * or pass a SUMMARY or DESCRIPTION row with its reader to parseSummaryOrDescription, which first
 * joins tab-indented continuation rows. parseRow splits tag, parameters and value and dispatches
 * through handleTag. BEGIN and END rows drive the shared state in mParsingOngoing, mCurrentVObject
 * and mVObjectList, header tags are stored here, and every other tag goes to the open VObject.
 */
package com.velnenor.conversations.util.vcalendar;

import android.text.TextUtils;

import com.velnenor.conversations.debug.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Simple vCalendar parser.
 */

public final class VCalendar {

    /**
     * Created by BEGIN:VCALENDAR and null before it; an object is added only when its matching END
     * row arrives.
     */
    public List<VObject> mVObjectList = null;

    private VObject mCurrentVObject = null;
    /**
     * Tag of the last row that parsed without error, reused for a row that has no colon.
     */
    private String mPreviousTag;
    private boolean mParsingOngoing = false;

    /*
     * Some values are unused, but to keep the parser "compliant" we default to supporting it.
     */
    private String mVersion = null;
    private String mTimeZone = null;
    private String mProdId = null;
    private String mGeo = null;
    private String mDaylight = null;

    /**
     * Reads one line ahead of nextLine and returns the first line that does not continue the
     * field, which the caller must process next instead of reading a new one.
     */
    public final String parseSummaryOrDescription(BufferedReader reader, String nextLine)
            throws IOException {
        String line = reader.readLine();

        // No continuation follows, so nextLine is parsed on its own.
        if (!TextUtils.isEmpty(line) && !line.startsWith("\t")) {
            try {
                parseRow(nextLine);
            } catch (ParsingException pe) {
                if (LogUtil.DEBUG_LOG) {
                    LogUtil.e("Ignored the SUMMARY/DESCRIPTION row due to bad content: "
                            + nextLine);
                } else {
                    LogUtil.e("Error when parsing SUMMARY/DESCRIPTION in VCalendar");
                }
            }

            return line;
        }

        // Concat multi-row SUMMARY/DESCRIPTION fields
        String data = nextLine;

        // Each tab-indented line is trimmed and appended. For example,
        // "SUMMARY;ENCODING=QUOTED-PRINTABLE:Lun=" followed by "\tch" becomes
        // "SUMMARY;ENCODING=QUOTED-PRINTABLE:Lunch".
        while (!TextUtils.isEmpty(line) && line.startsWith("\t")) {
            // A trailing '=' is a quoted-printable soft line break
            if (data.endsWith("=")) {
                // Remove the concat line-break if multi-row text starts on a line-break.
                data = data.substring(0, data.length() - 1);
            }
            data += line.trim();
            line = reader.readLine();

            // The continuation has ended, so the joined row is parsed once here.
            if (!TextUtils.isEmpty(line) && !line.startsWith("\t")) {
                // parse the multi-row field
                try {
                    parseRow(data);
                } catch (ParsingException pe) {
                    if (LogUtil.DEBUG_LOG) {
                        LogUtil.e("Ignored the SUMMARY/DESCRIPTION row due to bad content: "
                                + data);
                    } else {
                        LogUtil.e("Ignoring SUMMARY/DESCRIPTION of VCalendar due to bad content.");
                    }
                }
                data = line;
            }
        }

        return line;
    }

    /**
     * Splits at the first ':' and then the tag at its first ';', so "ATTENDEE;ROLE=OWNER:Guest"
     * gives tag ATTENDEE, params ROLE=OWNER and value Guest. A row with no ':' becomes another
     * value for the previous tag, with null params.
     */
    public final void parseRow(String nextRow) throws ParsingException {
        int indexOfSeparator = nextRow.indexOf(VCalendarConstants.SEPARATOR);
        String params;
        String tag;
        String value;

        if (indexOfSeparator != -1) {
            tag = nextRow.substring(0, indexOfSeparator);
            value = nextRow.substring(indexOfSeparator + 1);

            int indexOfParams = tag.indexOf(VCalendarConstants.PARAMS_SEPARATOR);
            if (indexOfParams >= 0) {
                params = tag.substring(indexOfParams + 1);
                tag = tag.substring(0, indexOfParams);
            } else {
                params = null;
            }

            handleTag(tag, params, value);
            // Set only after handleTag returns, so a row that throws never becomes the previous
            // tag.
            mPreviousTag = tag;
        } else if (mPreviousTag != null) {
            value = nextRow;
            tag = mPreviousTag;
            handleTag(tag, null, value);
        } else {
            // A colon-less row that comes before any accepted row cannot be assigned to a tag.
            throw new ParsingException(
                    "Malformed row found when parsing file, row = " + nextRow);
        }
    }

    /**
     * Handle a tag according to the vCalendar standard.
     */
    private void handleTag(String tag, String params, String value) throws ParsingException {
        // Header tags are accepted in any state; every other tag needs an open VCALENDAR and an
        // open VEVENT or VTODO.
        if (tag.equals(VCalendarConstants.BEGIN_TAG)) {
            handleBegin(value);
        } else if (tag.equals(VCalendarConstants.END_TAG)) {
            handleEnd(value);
        } else if (tag.equals(VCalendarConstants.VERSION_TAG)) {
            mVersion = value;
        } else if (tag.equals(VCalendarConstants.GEO_TAG)) {
            mGeo = value;
        } else if (tag.equals(VCalendarConstants.DAYLIGHT_TAG)) {
            mDaylight = value;
        } else if (tag.equals(VCalendarConstants.TIME_ZONE_TAG)) {
            mTimeZone = value;
        } else if (tag.equals(VCalendarConstants.PROD_ID_TAG)) {
            mProdId = value;
        } else if (!mParsingOngoing || mCurrentVObject == null) {
            throw new ParsingException("Bad state of vcalendar object! "
                    + value);
        } else {
            mCurrentVObject.handleTag(tag, params, value);
        }
    }

    private void handleEnd(final String value) throws ParsingException {
        if (value.equals(VCalendarConstants.OBJECT_TYPE_VCALENDAR)) {
            if (mParsingOngoing && mCurrentVObject == null) {
                mParsingOngoing = false;
            } else {
                throw new ParsingException("Bad state of vcalendar object! "
                        + value);
            }
        } else if (value.equals(VCalendarConstants.OBJECT_TYPE_VEVENT)) {
            // The object must be open and of the type being closed; only then is it added to the
            // list.
            if (!mParsingOngoing || mCurrentVObject == null
                    || mCurrentVObject.mObjectType != VObject.TYPE_EVENT) {
                throw new ParsingException("Bad state of vcalendar object! "
                        + value);
            } else {
                mVObjectList.add(mCurrentVObject);
                mCurrentVObject = null;
            }
        } else if (value.equals(VCalendarConstants.OBJECT_TYPE_VTODO)) {
            if (!mParsingOngoing || mCurrentVObject == null
                    || mCurrentVObject.mObjectType != VObject.TYPE_TODO) {
                throw new ParsingException("Bad state of vcalendar object! "
                        + value);
            } else {
                mVObjectList.add(mCurrentVObject);
                mCurrentVObject = null;
            }
        } else {
            throw new ParsingException(
                    "Unhandled object type! " + value);
        }
    }

    private void handleBegin(final String value) throws ParsingException {
        if (value.equals(VCalendarConstants.OBJECT_TYPE_VCALENDAR)) {
            // mVObjectList stays non-null after the first BEGIN:VCALENDAR, so each instance parses
            // one calendar.
            if (mVObjectList != null || mParsingOngoing) {
                throw new ParsingException(
                        "Trying to parse new object!");
            }

            mVObjectList = new LinkedList<>();
            mParsingOngoing = true;
        } else {
            // Only one object may be open at a time, so nested sections are rejected here.
            if (mCurrentVObject != null) {
                throw new ParsingException(
                        "Previous object not closed!");
            }

            // Any other section name opens nothing and leaves mCurrentVObject null, so tags inside
            // it throw in handleTag.
            if (value.equals(VCalendarConstants.OBJECT_TYPE_VTODO)) {
                mCurrentVObject = new VObject(VObject.TYPE_TODO);
            } else if (value.equals(VCalendarConstants.OBJECT_TYPE_VEVENT)) {
                mCurrentVObject = new VObject(VObject.TYPE_EVENT);
            }
        }
    }
}
