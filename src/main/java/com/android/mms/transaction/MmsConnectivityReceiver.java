/*
 * Watches connectivity broadcasts and starts TransactionService with the on-connectivity action
 * once a mobile or mobile-MMS network reaches CONNECTED. onReceive reads the network type and
 * detailed state from the broadcast, and wakeUpService sends the start request.
 */
package com.android.mms.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.velnenor.conversations.transaction.TransactionService;

public class MmsConnectivityReceiver extends BroadcastReceiver {
    private static final String TAG = "MmsConnectivityReceiver";

    private static void wakeUpService(Context context) {
        // The verbose log depends on the level of the "Conversations" tag, not on TAG.
        if (Log.isLoggable("Conversations", Log.VERBOSE)) {
            Log.v(TAG, "wakeUpService: start transaction service ...");
        }

        context.startService(new Intent("android.intent.action.ACTION_ONCONNECTIVITY",
                    null,
                    context,
                    TransactionService.class));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Intent received: " + intent);

        if (intent != null) {
            // This requires the EXTRA_NETWORK_INFO extra to be present. Any other type, or a state
            // other than CONNECTED (for example CONNECTING), leaves the service untouched.
            NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            int type = ni.getType();
            NetworkInfo.DetailedState state = ni.getDetailedState();
            Log.d(TAG, "networkType: " + type);
            Log.d(TAG, "detailed state: " + state);

            /*
             * Notify transaction service to retry once a mobile MMS or
             * mobile data connection is established.
             */
            if ((type ==  ConnectivityManager.TYPE_MOBILE_MMS
                    || type == ConnectivityManager.TYPE_MOBILE)
                    && (state == NetworkInfo.DetailedState.CONNECTED)) {
                wakeUpService(context);
            }
        } else {
            Log.d(TAG, "Intent received was null");
        }
    }
}
