package com.android.ex.chips;

import android.util.Log;

/**
 * A utility class to support logging. The goal of this class is to make
 * instantiating the TAG attribute simpler to avoid duplicating the same code
 * over every class.
 */
public final class LogUtil {

    /**
     * The tag that will appear at the beginning of every log message.
     */
    private static final String LOG_TAG = ChipsSupportUtil.getLogTag();

    /**
     * Used to determine if detailed debug logging should be enabled
     */
    public static final boolean DEBUG_LOG = ChipsSupportUtil.isDebugBuild();

    /**
     * The log message that we are building
     */
    private StringBuilder mSb;

    /**
     * Frame 4 is taken as the caller of d, w or e, so this constructor must be invoked directly
     * from one of them. From any other depth it reports the wrong class and method.
     */
    private LogUtil() {
        StackTraceElement ste = Thread.currentThread().getStackTrace()[4];
        // Keeps only the simple class name. Without a dot, lastIndexOf gives -1 and +1 keeps the
        // whole name, so "a.b.Foo" in method bar at line 42 gives "Foo: bar(42): ".
        mSb = new StringBuilder(ste.getClassName().substring(
                ste.getClassName().lastIndexOf('.') + 1));
        mSb.append(": ");
        mSb.append(ste.getMethodName());
        mSb.append('(').append(ste.getLineNumber()).append("): ");
     }

    /**
     * Append a log message to the current log message
     * @param msg the text to append
     * @return this instance of LogUtil
     */
    private LogUtil add(String msg) {
        mSb.append(msg);
        return this;
    }

    /**
     * Pass a string to be sent into Log.d and appended to the tag.
     * @param msg the message to log
     */
    public static void d(String msg) {
        // A fresh instance per call, so no message text is shared between calls.
        LogUtil logUtil = new LogUtil().add(msg);
        Log.d(LOG_TAG, logUtil.mSb.toString());
    }

    /**
     * Pass a string to be sent into Log.w and appended to the tag.
     * @param msg the message to log
     */
    public static void w(String msg) {
        LogUtil logUtil = new LogUtil().add(msg);
        Log.w(LOG_TAG, logUtil.mSb.toString());
    }

    /**
     * Pass a string to be sent into Log.e and appended to the tag.
     * @param msg the message to log
     */
    public static void e(String msg) {
        LogUtil logUtil = new LogUtil().add(msg);
        Log.e(LOG_TAG, logUtil.mSb.toString());
    }

}
