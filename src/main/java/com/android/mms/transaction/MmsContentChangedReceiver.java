/*
 * Handles content-changed broadcasts. When the deleted_contents extra holds a Uri, that entry is
 * purged from the shared PduCache singleton on a new background thread, so onReceive returns
 * without waiting for the purge.
 */
package com.android.mms.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.mms.util.PduCache;

/**
 * Listens for content changed broadcasts and purges the reported Uri from the PDU cache.
 */
public class MmsContentChangedReceiver extends BroadcastReceiver {
    private static final String TAG = "MmsContentChangedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Intent received: " + intent);

        if (intent != null) {
            String action = intent.getAction();
            // Other actions are ignored; the Uri extra is read only for CONTENT_CHANGED.
            if ("android.intent.action.CONTENT_CHANGED".equals(action)) {
                // Get the URI of the updated object
                Uri changed = (Uri) intent.getParcelableExtra("deleted_contents");
                if (changed != null) {
                    // A fresh, untracked thread is started for each broadcast, so the purge may
                    // finish after the receiver has returned.
                    final Uri changedUri = changed;
                    Thread thread = new Thread("mmsContentChanged") {
                        @Override
                        public void run() {
                            // Invalidate the PDU cache
                            PduCache.getInstance().purge(changedUri);
                        }
                    };
                    thread.start();
                }
            }
        } else {
            Log.d(TAG, "Intent received was null");
        }
    }
}
