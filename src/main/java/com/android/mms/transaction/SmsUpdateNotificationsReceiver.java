package com.android.mms.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sonyericsson.conversations.notifications.MessageReceivedNotificationService;

/**
 * Enabled while message notifications are shown; asks MessageReceivedNotificationService to bring
 * them up to date.
 */
public class SmsUpdateNotificationsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(
                "com.sonyericsson.conversations.notifications.MessageReceivedNotificationService.UPDATE",
                null, context, MessageReceivedNotificationService.class));
    }
}
