/*
 * Holds the fields of one VEVENT or VTODO as VCalendar passes it tag, parameter and value triples.
 * handleTag picks a handler by object type, but both handlers accept the same tags and store them
 * the same way. Times become epoch millis through parseTime, and status and transparency become
 * small integer codes. SUMMARY and DESCRIPTION are quoted-printable decoded, and ATTENDEE rows
 * build Attendee entries. Other listed tags are kept as text or ignored, and unlisted tags are
 * dropped without error.
 */
package com.velnenor.conversations.util.vcalendar;

import android.text.TextUtils;

import com.velnenor.conversations.debug.LogUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * vObject class holds specific information about a vCalendar object.
 */
public final class VObject {

    /**
     * Object type codes; the constructor accepts only these two.
     */
    public static final int TYPE_TODO = 1;
    public static final int TYPE_EVENT = 2;
    /**
     * Read by VCalendar.handleEnd to check that an END row closes an object of the same type.
     */
    int mObjectType = -1;
    public String mSummary = null;
    /**
     * Set by handleStatus, and stays -1 until a recognised STATUS value arrives.
     */
    private int mStatus = -1;
    public String mSubject = null;
    public String mDescription = null;
    /**
     * Epoch millis from parseTime, or -1 when the tag is absent or unparseable; the same holds for
     * mEnd and mDue.
     */
    private long mStart = -1;
    private long mEnd = -1;
    private long mDue = -1;
    /**
     * 0 for opaque, 1 for transparent, any parsed number as given, or -1 when unset.
     */
    private int mTransparency = -1;
    private String mPriority = null;
    private String mLocation = null;
    /**
     * Unlike the time fields above it defaults to 0, though an unparseable DCREATED value sets it
     * to -1.
     */
    private long mDCreated = 0;
    private String mUrl, mUid;
    private ArrayList<Attendee> mAttendees = null;

    public VObject(int objectType) {
        if (objectType == TYPE_EVENT || objectType == TYPE_TODO) {
            mObjectType = objectType;
        } else {
            throw new IllegalArgumentException(
                    "Trying to create new vObject of unknown type! " + objectType);
        }
    }

    public final void handleTag(String tag, String params, String value) {
        // Check the object type as it is according to vCalendar standard
        if (mObjectType == TYPE_EVENT) {
            handleVEventTag(tag, params, value);
        } else {
            handleVTodoTag(tag, params, value);
        }
    }

    /**
     * Handle a tag specific to a vEvent.
     */
    private void handleVEventTag(String tag, String params, String value) {
        // Tags are compared case-sensitively.
        if (tag.equals("ATTACH")) {
            // Skip handling an attached file
        } else if (tag.equals("ATTENDEE")) {
            // Each ATTENDEE row adds a new entry, and duplicate rows are kept.
            handleAttendee(value, params);
        } else if (tag.equals("DCREATED")) {
            handleCreated(value);
        } else if (tag.equals("STATUS")) {
            handleStatus(value);
        } else if (tag.equals("DTSTART")) {
            handleDTStart(value);
        } else if (tag.equals("DTEND")) {
            handleDTEnd(value);
        } else if (tag.equals("SUMMARY")) {
            handleSummary(value);
        } else if (tag.equals("DESCRIPTION")) {
            handleDescription(value);
        } else if (tag.equals("DUE")) {
            handleDue(value);
        } else if (tag.equals("SUBJECT")) {
            mSubject = value;
        } else if (tag.equals("COMPLETED")) {
            // no interest
        } else if (tag.equals("AALARM")) {
            // no interest
        } else if (tag.equals("DALARM")) {
            // no interest
        } else if (tag.equals("MALARM")) {
            // no interest
        } else if (tag.equals("PALARM")) {
            // no interest
        } else if (tag.equals("EXRULE")) {
            // no interest
        } else if (tag.equals("LAST-MODIFIED")) {
            // no interest
        } else if (tag.equals("LOCATION")) {
            mLocation = value;
        } else if (tag.equals("RNUM")) {
            // no interest
        } else if (tag.equals("PRIORITY")) {
            mPriority = value;
        } else if (tag.equals("RELATED-TO")) {
            // no interest
        } else if (tag.equals("RDATE")) {
            // no interest
        } else if (tag.equals("RESOURCES")) {
            // no interest
        } else if (tag.equals("TRANSP")) {
            handleTimeTransparency(value);
        } else if (tag.equals("URL")) {
            mUrl = value;
        } else if (tag.equals("UID")) {
            mUid = value;
        }
    }

    private void handleCreated(String value) {
        mDCreated = parseTime(value);
    }

    private void handleAttendee(final String value, final String params) {
        // Created lazily, so the list stays null for an object without attendees.
        if (mAttendees == null) {
            mAttendees = new ArrayList<>();
        }

        Attendee attendee = new Attendee();
        attendee.setData(value);
        // Assigned after setData, which leaves params untouched.
        attendee.mParams = params;

        mAttendees.add(attendee);
    }

    private void handleTimeTransparency(String value) {
        try {
            // A numeric value is stored as given, so "1" gives 1.
            mTransparency = Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            if (LogUtil.DEBUG_LOG) {
                LogUtil.d("TimeTransparency is not a number :"
                        + value);
            }

            // Words match case-insensitively, so "Transparent" gives 1; any other word keeps the
            // previous value.
            if ("OPAQUE".equalsIgnoreCase(value)) {
                mTransparency = 0;
            } else if ("TRANSPARENT".equalsIgnoreCase(value)) {
                mTransparency = 1;
            }
        }
    }

    /**
     * Handle a tag specific to a vToDo.
     */
    private void handleVTodoTag(String tag, String params, String value) {
        if (tag.equals("ATTACH")) {
            // Skip handling an attached file
        } else if (tag.equals("ATTENDEE")) {
            handleAttendee(value, params);
        } else if (tag.equals("DCREATED")) {
            handleCreated(value);
        } else if (tag.equals("STATUS")) {
            handleStatus(value);
        } else if (tag.equals("DTSTART")) {
            handleDTStart(value);
        } else if (tag.equals("DTEND")) {
            handleDTEnd(value);
        } else if (tag.equals("SUMMARY")) {
            handleSummary(value);
        } else if (tag.equals("DESCRIPTION")) {
            handleDescription(value);
        } else if (tag.equals("DUE")) {
            handleDue(value);
        } else if (tag.equals("SUBJECT")) {
            mSubject = value;
        } else if (tag.equals("COMPLETED")) {
            // no interest
        } else if (tag.equals("AALARM")) {
            // no interest
        } else if (tag.equals("DALARM")) {
            // no interest
        } else if (tag.equals("MALARM")) {
            // no interest
        } else if (tag.equals("PALARM")) {
            // no interest
        } else if (tag.equals("EXRULE")) {
            // no interest
        } else if (tag.equals("LAST-MODIFIED")) {
            // no interest
        } else if (tag.equals("LOCATION")) {
            mLocation = value;
        } else if (tag.equals("RNUM")) {
            // no interest
        } else if (tag.equals("PRIORITY")) {
            mPriority = value;
        } else if (tag.equals("RELATED-TO")) {
            // no interest
        } else if (tag.equals("RDATE")) {
            // no interest
        } else if (tag.equals("RESOURCES")) {
            // no interest
        } else if (tag.equals("TRANSP")) {
            handleTimeTransparency(value);
        } else if (tag.equals("URL")) {
            mUrl = value;
        } else if (tag.equals("UID")) {
            mUid = value;
        }
    }

    private void handleDTStart(String value) {
        mStart = parseTime(value);
    }

    private void handleDTEnd(String value) {
        mEnd = parseTime(value);
    }

    private void handleDue(String value) {
        mDue = parseTime(value);
    }

    /**
     * Returns epoch millis, or -1 when neither format matches. A value ending in "Z" is read
     * in UTC; a value without it is read in the default time zone.
     */
    private static long parseTime(String value) {
        // The pattern reads eight date digits, a literal T, six time digits and a literal Z, and
        // the zone is set to UTC because the Z marks UTC time.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'",
                Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            return simpleDateFormat.parse(value).getTime();
        } catch (ParseException pe) {
            // OK, now that we have tried to parse with Z, let's try without Z
            try {
                // This new formatter keeps the default time zone, so a value without Z is read as
                // local time.
                simpleDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss",
                        Locale.getDefault());
                return simpleDateFormat.parse(value).getTime();
            } catch (ParseException pe2) {
                // Ok it failed once again. Return dummy value
            }
        }
        // Both patterns failed, and -1 matches the value the start, end and due fields begin with.
        return -1;
    }

    /**
     * Exact, case-sensitive match; the codes do not follow list order (CONFIRMED is 3, TENTATIVE
     * 4). An unknown value keeps the previous code.
     */
    private void handleStatus(String value) {
        if (value.equals("ACCEPTED")) {
            mStatus = 1;
        } else if (value.equals("NEEDS ACTION")) {
            mStatus = 2;
        } else if (value.equals("SENT")) {
            mStatus = 8;
        } else if (value.equals("TENTATIVE")) {
            mStatus = 4;
        } else if (value.equals("CONFIRMED")) {
            mStatus = 3;
        } else if (value.equals("DECLINED")) {
            mStatus = 5;
        } else if (value.equals("COMPLETED")) {
            mStatus = 6;
        } else if (value.equals("DELEGATED")) {
            mStatus = 7;
        }
    }

    private void handleDescription(String value) {
        // Repeated DESCRIPTION rows are appended rather than replaced, including colon-less rows
        // that VCalendar assigns to a previous DESCRIPTION tag.
        String temp = QuotedPrintableCodec.decode(value);

        // Assign or add to description
        if (mDescription == null) {
            // An empty or null decoded value is stored as an empty string, so mDescription is
            // non-null after the first DESCRIPTION row.
            mDescription = (TextUtils.isEmpty(temp)) ? "" : temp;
        } else {
            mDescription += (TextUtils.isEmpty(temp)) ? "" : temp;
        }
    }

    private void handleSummary(String value) {
        String temp = QuotedPrintableCodec.decode(value);

        // Unlike the description, a later SUMMARY row replaces the earlier one.
        mSummary = (TextUtils.isEmpty(temp)) ? "" : temp;
    }
}
