package com.velnenor.conversations.debug;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Log utility class, for verbose, debug, warning and error logging.
 * Do not merge log commands without considering consequences!
 * Too much logging can impact performance and make it hard to read the log.
 */
public final class LogUtil {

    /**
     * Read once at class load, so a build type change cannot affect a running process.
     */
    private static final boolean IS_DEBUG_BUILD = BuildUtil.isDebugBuild();

    public static final boolean DEBUG_LOG = IS_DEBUG_BUILD;

    /**
     * Never set anywhere in this class, so isTestLogEnabled returns false unless changed
     * elsewhere.
     */
    private static boolean sTestLogEnabled = false;

    /** Umbrella tag to filter logs from Conversations */
    private static final String COOKIE = "Conversations";

    /** String builder used to invoke logs. */
    private StringBuilder mSb;

    /**
     * Start a new log message.
     *
     * @param message the text to add as the message.
     */
    public static LogUtil log(String message) {
        return new LogUtil().add(message);
    }

    public static LogUtil log(Object o) {
        return new LogUtil().add(o);
    }

    /** Add data to this log message. */
    public final LogUtil add(String text) {
        mSb.append(text);
        return this;
    }

    /** Add data to this log message. */
    public final LogUtil add(int i) {
        mSb.append(i);
        return this;
    }

    /** Add data to this log message. */
    public final LogUtil add(long l) {
        mSb.append(l);
        return this;
    }

    /** Add data to this log message. */
    public final LogUtil add(boolean b) {
        mSb.append(b);
        return this;
    }

    /** Add data to this log message, invoking toString() on the object. */
    public final LogUtil add(Object o) {
        mSb.append(o);
        return this;
    }

    public static void v(String message) {
        new LogUtil().add(message).flushAsVerbose();
    }

    public static void d(String message) {
        new LogUtil().add(message).flushAsDebug();
    }

    public static void i(String message) {
        // Logs directly instead of through a flush method, but the prefix is still built in the
        // constructor, so the call depth stays the same.
        Log.i(COOKIE, new LogUtil().add(message).mSb.toString());
    }

    public static void w(String message) {
        new LogUtil().add(message).flushAsWarning();
    }

    public static void w(String message, Throwable e) {
        // The stack trace is appended after a newline so the caller prefix and message stay on the
        // first log line.
        LogUtil l = new LogUtil().add(message);
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        Log.w(COOKIE, l.mSb.append('\n').append(sw.toString()).toString());
    }

    public static void e(String message) {
        new LogUtil().add(message).flushAsError();
    }

    public static void e(String message, Throwable e) {
        new LogUtil().add(message).flushAsError(e);
    }

    /**
     * Sets construction parameters of the message: the calling class, method and line number.
     */
    private LogUtil() {
        // Index 4 assumes a fixed call depth: getStackTrace, this constructor, one LogUtil static
        // or factory method, then the caller. Any extra wrapper layer shifts the reported class,
        // method and line.
        StackTraceElement traceElem = Thread.currentThread().getStackTrace()[4];

        // Keeps only the simple class name, for example "a.b.Foo" becomes "Foo"; a name without a
        // dot is kept whole because lastIndexOf returns -1.
        mSb = new StringBuilder(traceElem.getClassName()
                .substring(traceElem.getClassName().lastIndexOf('.') + 1));
        mSb.append(": ").append(traceElem.getMethodName()).append('(')
                .append(traceElem.getLineNumber())
                .append("): ");
    }

    public final void flushAsVerbose() {
        Log.v(COOKIE, mSb.toString());
    }

    public final void flushAsDebug() {
        Log.d(COOKIE, mSb.toString());
    }

    public final void flushAsWarning() {
        Log.w(COOKIE, mSb.toString());
    }

    public final void flushAsError() {
        Log.e(COOKIE, mSb.toString());
    }

    /**
     * A null throwable fails at printStackTrace before anything is logged.
     */
    public final void flushAsError(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        Log.e(COOKIE, mSb.append('\n').append(sw.toString()).toString());
    }

    public static boolean isTestLogEnabled() {
        return sTestLogEnabled;
    }
}
