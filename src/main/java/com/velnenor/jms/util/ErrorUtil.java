package com.velnenor.jms.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Error handling utilities.
 */
public class ErrorUtil {

    /**
     * Posting to the main looper makes the exception escape on the UI thread, where it is uncaught
     * and ends the process, even when the caller runs on a background thread.
     */
    private static void throwOnUIThread(final RuntimeException e) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                throw e;
            }
        });
    }

    public static void handleUnsupportedCase(final String msg) {
        final RuntimeException e = new UnsupportedOperationException(msg);

        // Throw the exception on the UI thread so that it crashes the app, then log it.
        throwOnUIThread(e);

        // Runs before the posted throw executes, so the message reaches the log before the crash.
        LogUtil.e(msg);
    }

    /**
     * Wraps the checked exception as the cause so the crash trace keeps the original failure.
     */
    public static void handleTerminalCheckedException(String msg,  Exception e) {
        final RuntimeException re = new IllegalStateException(msg, e);

        // Throw the exception on the UI thread so that it crashes the app, then log it.
        throwOnUIThread(re);

        LogUtil.e(msg, e);
    }
}
