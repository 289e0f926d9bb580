package com.sonyericsson.conversations.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * This class handle componment enable and disable.
 */
public class ComponmentEnabler {

    /** The Constant TAG. */
    private static final String TAG = "ComponmentEnabler";

    /**
     * Sets the componment enabled state.
     * 
     * @param context the context
     * @param receiverClass the class of componment
     * @param newEnabledStatus new status: true is enabled, false is disabled
     */
    public static synchronized void setComponmentEnabledState(Context context, Class<?> receiverClass,
            boolean newEnabledStatus) {
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            ComponentName componmentName = new ComponentName(context, receiverClass);
            // Only an explicit ENABLED counts as enabled. COMPONENT_ENABLED_STATE_DEFAULT reads as
            // disabled even if the manifest enables the component, so a request to enable still
            // writes an explicit state.
            boolean oldEnabledStatus =
                    pm.getComponentEnabledSetting(componmentName) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;

            // The setting is written only when it differs from the current state, which avoids a
            // needless package change.
            if (oldEnabledStatus != newEnabledStatus) {
                int state =
                        newEnabledStatus ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                // DONT_KILL_APP keeps the running process alive while its own component is
                // toggled.
                pm.setComponentEnabledSetting(componmentName, state,
                        PackageManager.DONT_KILL_APP);
                // This is gated on the "Conversations" tag, not TAG, so verbose logging must be
                // turned on for that tag.
                if (Log.isLoggable("Conversations", Log.VERBOSE)) {
                    String newStr = newEnabledStatus ? "enabled" : "disabled";
                    Log.d(TAG, "Componment " + componmentName.flattenToShortString() + " " + newStr);
                }
            }
        }
    }

    /**
     * Sets the componment enabled state. 
     * 
     * @param context the context
     * @param receiverComponentName componment name
     * @param newEnabledStatus new status: true is enabled, false is disabled
     */
    public static synchronized void setComponmentEnabledState(Context context,
            String receiverComponentName,
            boolean newEnabledStatus) {
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            // receiverComponentName is a class name inside the context's own package, for example
            // ".Foo" or a fully qualified name.
            ComponentName componmentName = new ComponentName(context, receiverComponentName);
            // As in the Class overload, a DEFAULT state counts as disabled.
            boolean oldEnabledStatus =
                    pm.getComponentEnabledSetting(componmentName) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            if (oldEnabledStatus != newEnabledStatus) {
                int state =
                        newEnabledStatus ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                pm.setComponentEnabledSetting(componmentName, state,
                        PackageManager.DONT_KILL_APP);
                if (Log.isLoggable("Conversations", Log.VERBOSE)) {
                    String newStr = newEnabledStatus ? "enabled" : "disabled";
                    Log.d(TAG, "Componment " + componmentName.flattenToShortString() + " " + newStr);
                }
            }
        }
    }

    /**
     * Gets the enabled state of the componment.
     * 
     * @param context the context
     * @param receiverClass the class of componment
     * @return true is enabled, false is disabled
     */
    public static synchronized boolean getComponmentEnabledState(Context context, Class<?> receiverClass) {
        boolean result = false;
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            ComponentName componmentName = new ComponentName(context, receiverClass);
            // COMPONENT_ENABLED_STATE_DEFAULT returns false here even when the manifest enables
            // the component.
            if (pm.getComponentEnabledSetting(componmentName) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Gets whether the content provider can be resolved.
     * 
     * @param context the context
     * @param providerName the provider name
     * @return true is enabled, false is disabled
     */
    public static synchronized boolean getProviderEnabledState(Context context, String providerName) {
        boolean result = false;
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            // Resolvability is used as "enabled". A provider that is disabled, missing or not
            // visible all give false.
            if (pm.resolveContentProvider(providerName, 0) != null) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }
}
