package com.sonyericsson.conversations.ui.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Calendar;

/**
 * Formats message and conversation dates in the user's locale and 12/24 hour setting.
 */
public final class DateFormatter {

    private static DateFormatter sFormatter;

    private final Context mContext;

    private DateFormatter(Context context) {
        mContext = context;
    }

    /**
     * A lazily created singleton, guarded by synchronized. Only the first caller's application
     * context is kept, so no activity is held past its life.
     */
    public static synchronized DateFormatter getFormatter(Context context) {
        if (sFormatter == null) {
            sFormatter = new DateFormatter(context.getApplicationContext());
        }
        return sFormatter;
    }

    /**
     * The date of a conversation list row: the time for today, the day and month within this
     * year, the numeric date for older ones.
     */
    public String formatConversationListDate(long when) {
        int flags;
        // Today is checked first, so today's messages show only the time.
        if (DateUtils.isToday(when)) {
            flags = DateUtils.FORMAT_SHOW_TIME;
        } else if (isThisYear(when)) {
            // Within this year the year is left out, and the month is abbreviated.
            flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH
                    | DateUtils.FORMAT_NO_YEAR;
        } else {
            flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE;
        }
        return DateUtils.formatDateTime(mContext, when, flags);
    }

    /**
     * The time of a message: with its date unless it is from today. The full format always shows
     * date, year and time, as in message details.
     */
    public String format(long when, boolean fullFormat) {
        int flags = DateUtils.FORMAT_SHOW_TIME;
        if (fullFormat) {
            // The time stays in the full format, because the flags start with FORMAT_SHOW_TIME.
            flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
        } else if (!DateUtils.isToday(when)) {
            flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
        }
        return DateUtils.formatDateTime(mContext, when, flags);
    }

    /**
     * Compares calendar years in the default time zone. Dec 31 and the next Jan 1 count as
     * different years.
     */
    private static boolean isThisYear(long when) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(when);
        return now.get(Calendar.YEAR) == then.get(Calendar.YEAR);
    }
}
