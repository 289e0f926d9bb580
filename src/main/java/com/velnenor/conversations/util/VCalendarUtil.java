/*
 * Turns a vCalendar Uri into a local temp file or into a short caption. The caption path reads the
 * content line by line into a VCalendar. SUMMARY and DESCRIPTION rows go to
 * parseSummaryOrDescription so that tab-folded rows are joined, and every other row goes to
 * parseRow. It then joins the subject, summary or description of each parsed object with ", ".
 */
package com.velnenor.conversations.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.util.vcalendar.ParsingException;
import com.velnenor.conversations.util.vcalendar.VCalendar;
import com.velnenor.conversations.util.vcalendar.VObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Utility class for parsing VCalendar data.
 */
public final class VCalendarUtil {

    /**
     * Copies the content at uri into a new ".vcs" temp file under the events temp dir and returns
     * its file Uri. The file is created only if the stream opens; if it never opens, or the file
     * cannot be created, null is returned.
     */
    public static Uri createVCalendarFileFromInputStream(Context context, Uri uri) {
        File file = null;
        InputStream input = null;
        OutputStream out = null;
        // Only a prefix, because createTempFile adds its own unique part and the suffix.
        String prefix = "vCalendar_" + System.currentTimeMillis();

        try {
            input = context.getContentResolver().openInputStream(uri);
            // openInputStream may return null, and then no file is made and null is returned.
            if (input != null) {
                file = File.createTempFile(prefix, ".vcs", MediaUtil.getEventsTempDir(context));
                file.deleteOnExit();
                out = new FileOutputStream(file);
                int data = input.read();
                while (data >= 0) {
                    out.write(data);
                    data = input.read();
                }
            }
        } catch (IOException e) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                } finally {
                    // Closed in the inner finally so that it is closed even when closing the input
                    // throws.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                    }
                }
            } else if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        return file == null ? null : Uri.fromFile(file);
    }

    /**
     * Returns an empty string when reading throws IOException or no object was parsed, and a null
     * fileUri throws IllegalArgumentException.
     */
    public static String getVCalendarCaption(Context context, Uri fileUri) {
        VCalendar vCalendar = new VCalendar();
        String replace = null;
        String line;
        String summary;

        if (fileUri == null) {
            throw new IllegalArgumentException("Input value is null!");
        }

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getContentResolver().openInputStream(fileUri),
                        StandardCharsets.UTF_8))) {
            line = reader.readLine();
            while (line != null) {
                // Reset for each row, so a row other than SUMMARY or DESCRIPTION leaves summary
                // empty and the loop reads a fresh line.
                replace = "";
                int indexOfColon = line.indexOf(":");
                String tag = "";
                if (indexOfColon != -1) {
                    tag = line.substring(0, indexOfColon);
                }
                // Matched by prefix because the tag may carry parameters, as in
                // SUMMARY;ENCODING=QUOTED-PRINTABLE.
                if (tag.startsWith("SUMMARY") || tag.startsWith("DESCRIPTION")) {
                    summary = vCalendar.parseSummaryOrDescription(reader, line);
                } else {
                    try {
                        vCalendar.parseRow(line);
                    } catch (ParsingException pe) {
                        if (LogUtil.DEBUG_LOG) {
                            LogUtil.e("Ignored the row due to bad content: " + line);
                        } else {
                            LogUtil.e("Error when parsing row in VCalendar");
                        }
                    }
                    summary = replace;
                }

                // A non-empty value is the line that parseSummaryOrDescription read ahead, so it
                // becomes the current line instead of being skipped.
                if (TextUtils.isEmpty(summary)) {
                    line = reader.readLine();
                } else {
                    line = summary;
                }
            }
        } catch (IOException e) {
            return "";
        }

        // Null when no BEGIN:VCALENDAR row was parsed.
        List<VObject> vObjects = vCalendar.mVObjectList;
        if (vObjects == null || vObjects.isEmpty()) {
            return "";
        }
        int size = vObjects.size();
        StringBuilder buffer = new StringBuilder();
        // Subject wins over summary and summary over description. For example, one object with
        // subject Lunch and one with only description Call give "Lunch, Call". An object with none
        // of the three still adds its separator.
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            VObject vObject = vObjects.get(i);
            if (vObject.mSubject != null) {
                buffer.append(vObject.mSubject);
            } else if (vObject.mSummary != null) {
                buffer.append(vObject.mSummary);
            } else if (vObject.mDescription != null) {
                buffer.append(vObject.mDescription);
            }
        }
        return buffer.toString();
    }

}
