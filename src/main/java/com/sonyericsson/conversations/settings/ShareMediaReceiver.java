package com.sonyericsson.conversations.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for media sharing broadcasts.
 */
public class ShareMediaReceiver extends BroadcastReceiver {

    /**
     * Declared so the broadcast can be delivered; receiving it has no effect.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Intentionally does nothing.
    }

}
