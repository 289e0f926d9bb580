package com.velnenor.conversations.debug;

import android.os.Handler;
import android.os.Looper;

/**
 * Generic utility class allowing for consistent error handling for different types of problems.
 * The problem is always logged; on debug builds an exception is additionally thrown on the
 * UI thread.
 */
public final class ErrorUtil {

    /**
     * Posting to the main looper makes the exception escape on the UI thread, where it crashes the
     * app, instead of being caught by the caller on the current thread.
     */
    private static void throwOnUIThread(final RuntimeException exception) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                throw exception;
            }
        });
    }

    /**
     * Handles a case something is not supported. On debug builds, throws an
     * {@link UnsupportedOperationException} with the given message on the UI thread.
     * The message is logged as an error on all builds.
     *
     * @param message Human-readable non-{@code null}, non-localized message to attach to the
     *            exception.
     */
    public static void handleUnsupportedCase(String message) {
        // The throw is only posted, so the caller returns normally and the log below still runs on
        // debug builds.
        if (BuildUtil.isDebugBuild()) {
            throwOnUIThread(new UnsupportedOperationException(message));
        }
        LogUtil.e(message);
    }

    /**
     * Handles CHECKED EXCEPTION which cannot be codefully recovered from. On debug builds,
     * throws an {@link IllegalStateException} embedding the original exception as its cause
     * on the UI thread. The message and exception are logged as an error on all builds.
     *
     * @param message Human-readable non-{@code null}, non-localized message to attach to the
     *            exception.
     * @param e The cause exception.
     */
    public static void handleTerminalCheckedException(String message, Exception e) {
        // Same ordering as above: the crash is deferred to the main looper, so logging always
        // happens first on this thread.
        if (BuildUtil.isDebugBuild()) {
            throwOnUIThread(new IllegalStateException(message, e));
        }
        LogUtil.e(message, e);
    }

}
