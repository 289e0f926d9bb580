/*
 * Finds the receivers registered for the behaviour-data action and sends each of them an event
 * code; hasMLCReceiver lets callers check first whether any receiver would listen.
 */
package com.velnenor.conversations.transaction;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Shares messaging events (14: an SMS received, 17: an MMS announced) with the device's
 * behaviour data collector (MLC), when one is installed.
 */
final class BehaviourDataUtil {
    private static final String ACTION_BEHAVIOUR_DATA =
            "com.velnenor.mlc.intent.action.BEHAVIOUR_DATA";
    private static final String EXTRA_EVENT = "event";

    private BehaviourDataUtil() {
    }

    private static List<ResolveInfo> getMLCReceivers(Context context) {
        return context.getPackageManager().queryBroadcastReceivers(
                new Intent(ACTION_BEHAVIOUR_DATA), 0);
    }

    /**
     * Queries the package manager anew on each call.
     */
    static boolean hasMLCReceiver(Context context) {
        return !getMLCReceivers(context).isEmpty();
    }

    static void handleBehaviourDataShare(Context context, int event) {
        // Sends one explicit broadcast per resolved receiver, addressed by package and class so
        // only that component gets it; with no receivers nothing is sent.
        for (ResolveInfo info : getMLCReceivers(context)) {
            context.sendBroadcast(new Intent(ACTION_BEHAVIOUR_DATA)
                    .setClassName(info.activityInfo.packageName, info.activityInfo.name)
                    .putExtra(EXTRA_EVENT, event));
        }
    }
}
