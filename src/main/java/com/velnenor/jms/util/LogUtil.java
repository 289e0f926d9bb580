package com.velnenor.jms.util;

import android.os.Build;
import android.util.Log;

/**
 * Utility to help set up a formatted log message.
 *
 * The class name, method name and line number of the caller are used as the prefix of the log
 * message, followed by the values added to the instance of LogUtil.
 *
 * All logging is printed to the same logcat tag.
 *
 * {@link #DEBUG} is true on userdebug and eng builds. Callers are expected to check it before
 * building debug log messages.
 */
public final class LogUtil {

    /**
     * Debug boolean to check for debugging logs.
     */
    private static final boolean IS_DEBUG_BUILD = "userdebug".equals(Build.TYPE)
            || "eng".equals(Build.TYPE);
    /**
     * Fixed when the class loads, from the build type; any other build type leaves it false.
     */
    public static final boolean DEBUG = IS_DEBUG_BUILD;

    /**
     * The string builder to append the caller class name, function name and the parameters
     * passed.
     */
    private StringBuilder mSb;

    private LogUtil() {

        // Find the caller class name and function call in the call stack trace.
        final StackTraceElement C = Thread.currentThread().getStackTrace()[4];

        // Keeps only the simple class name, e.g. "com.a.Foo" becomes "Foo"; a nested class keeps
        // its "$" suffix.
        mSb = new StringBuilder(
                C.getClassName().substring(C.getClassName().lastIndexOf('.') + 1));
        mSb.append('.').append(C.getMethodName()).append('(').append(C.getLineNumber())
          .append("): ");
    }

    /**
     * Starts the message with an opening parenthesis so callers can append an argument list.
     */
    public static LogUtil log() {
        return new LogUtil().add('(');
    }

    public static LogUtil log(final String message) {
        return new LogUtil().add(message);
    }

    public static LogUtil log(final int integer) {
        return new LogUtil().add(integer);
    }

    public static LogUtil log(final boolean bool) {
        return new LogUtil().add(bool);
    }

    public static LogUtil log(final Object o) {
        return new LogUtil().add(o);
    }

    public final LogUtil add(final char character) {
        mSb.append(character);
        return this;
    }

    public final LogUtil add(final String string) {
        mSb.append(string);
        return this;
    }

    public final LogUtil add(final int integer) {
        mSb.append(integer);
        return this;
    }

    public final LogUtil add(final long longInt) {
        mSb.append(longInt);
        return this;
    }

    public final LogUtil add(final boolean bool) {
        mSb.append(bool);
        return this;
    }

    public final LogUtil add(final Object o) {
        mSb.append(o);
        return this;
    }

    public static void d(final String message) {
        // DEBUG is not checked here; the caller is expected to check it.

        new LogUtil().add(message).flushAsDebug();
    }

    public static void enter() {
        // DEBUG is not checked here; the caller is expected to check it.

        new LogUtil().add("Enter").flushAsDebug();
    }

    public static void exit() {
        // DEBUG is not checked here; the caller is expected to check it.

        new LogUtil().add("Exit").flushAsDebug();
    }

    public static void w(final String message) {
        new LogUtil().add(message).flushAsWarning();
    }

    public static void e(final String message) {
        new LogUtil().add(message).flushAsError();
    }

    public static void e(final String message, final Throwable t) {
        new LogUtil().add(message).flushAsError(t);
    }

    public final void flushAsVerbose() {
        Log.v("JMS", mSb.toString());
    }

    public final void flushAsDebug() {
        Log.d("JMS", mSb.toString());
    }

    public final void flushAsInfo() {
        Log.i("JMS", mSb.toString());
    }

    public final void flushAsWarning() {
        Log.w("JMS", mSb.toString());
    }

    public final void flushAsError() {
        Log.e("JMS", mSb.toString());
    }

    public final void flushAsError(Throwable t) {
        // Puts the full stack trace of the throwable on a new line after the message, in a single
        // log entry.
        Log.e("JMS", mSb.append('\n').append(ExceptionUtil.getFullStackTrace(t)).toString());
    }

    @Override
    public final String toString() {
        return mSb.toString();
    }

}
