package com.velnenor.conversations.util;

import android.os.SystemClock;
import android.view.View;

/**
 * Runs a click action, but drops clicks that come within a given interval of the last click that
 * was let through, so a double tap does not start the action twice.
 */
public abstract class ClickFilter {

    /**
     * -1 means no click has been let through yet, so the first click always runs.
     */
    private long mLastActionTime = -1;

    /**
     * The action of a click that was let through.
     */
    public abstract void action();

    /**
     * The action of a click on the given view; by default the same as {@link #action()}.
     */
    public void action(View view) {
        action();
    }

    /**
     * Runs the action unless the last action ran less than intervalMs ago.
     *
     * @param intervalMs the interval in milliseconds within which further clicks are dropped
     * @param view the clicked view, or null when the action does not need it
     */
    public final void executeAndFilter(int intervalMs, View view) {
        // Uptime is not affected when the wall clock is changed.
        final long now = SystemClock.uptimeMillis();
        // With an interval of 500 ms, a click 300 ms after the last action is dropped and one 500
        // ms after it runs. An interval of 0 or less drops nothing.
        if (mLastActionTime >= 0 && now - mLastActionTime < intervalMs) {
            return;
        }
        // The time is stored before the action runs, so a click the action itself causes is
        // filtered too.
        mLastActionTime = now;
        if (view != null) {
            action(view);
        } else {
            action();
        }
    }
}
