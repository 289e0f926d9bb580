/*
 * Handles the broadcast sent when a notification built with the base class's delete intent is
 * dismissed, by stopping its queued LED colour update.
 */
package com.sonyericsson.conversations.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Will be called when a notification is cleared.
 */
public class NotificationClearReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Notification.ACTION_NOTIFICATION_CLEAR.equals(action)) {
            // Only the message-received entry's queued update is removed, whichever notification
            // was cleared.
            Notifications.get(context, Notifications.MESSAGE_RECEIVED).cancelLedColorUpdate();
        }
    }
}
