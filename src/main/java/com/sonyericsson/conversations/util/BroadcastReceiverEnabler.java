package com.sonyericsson.conversations.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Helper class that enables or disables broadcast receivers
 */
public class BroadcastReceiverEnabler {

    /** Normal debug tag for logging. */
    private static final String TAG = "BroadcastReceiverEnabler";

    /**
     * Enables or disables a Broadcast Receiver
     *
     * @param context The context
     * @param clazz The class (BroadcastReceiver) to enable or disabled
     * @param newEnabledStatus The new status
     */
    public static synchronized void setBroadcastReceiverEnabledState(
            final Context context, final Class<?> clazz, final boolean newEnabledStatus) {
        // Without a PackageManager the call does nothing.
        final PackageManager pm = context.getPackageManager();
        if (pm != null) {
            final ComponentName componentName = new ComponentName(context, clazz);
            // Only an explicit ENABLED setting counts as enabled, so the manifest default state is
            // read as disabled and a request to disable will still write DISABLED.
            final boolean oldEnabledStatus = pm.getComponentEnabledSetting(componentName)
                    == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            // Skips the write when the state already matches, which avoids a needless package
            // change.
            if (oldEnabledStatus != newEnabledStatus) {
                final int newEnabledState = newEnabledStatus ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                // DONT_KILL_APP keeps the calling process alive while its own component changes
                // state.
                pm.setComponentEnabledSetting(componentName, newEnabledState,
                        PackageManager.DONT_KILL_APP);
                // Checks the "Conversations" tag rather than TAG, so one property switches logging
                // for the whole app.
                if (Log.isLoggable("Conversations", Log.VERBOSE)) {
                    String status = newEnabledStatus ? "enabled" : "disabled";
                    Log.d(TAG, "Broadcast receiver " + componentName.flattenToShortString()
                            + " " + status);
                }
            }
        }
    }

    /**
     * Gets the enabled status of the provided broadcast receiver
     *
     * @param context The context
     * @param clazz The Broadcast receiver
     * @return The current enabled status
     */
    public static synchronized boolean getBroadcastReceiverEnabledState(
            final Context context,
            final Class<?> clazz) {
        // Reports false when no PackageManager is available.
        boolean status = false;
        final PackageManager pm = context.getPackageManager();
        if (pm != null) {
            final ComponentName componentName = new ComponentName(context, clazz);
            // The default, manifest-declared state also reads as false here.
            status = pm.getComponentEnabledSetting(componentName)
                    == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        }
        return status;
    }
}
