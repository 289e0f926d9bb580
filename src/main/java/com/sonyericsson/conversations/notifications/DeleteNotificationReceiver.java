package com.sonyericsson.conversations.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.notifications.NotificationManagerApi.NotificationType;

/**
 * Receives the delete intent of a notification the user dismissed, so that the dismissed items
 * are dropped and not shown again with the next notification.
 */
public class DeleteNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"com.sonyericsson.conversations.notifications.ACTION_NOTIFICATION_CLEAR"
                .equals(intent.getAction())) {
            return;
        }
        NotificationManagerApi api = ApiHolder.getApis().getNotificationManagerProxy();
        // A notification of one conversation carries its key; a summary carries only its type.
        String conversationIdKey = intent.getStringExtra(NotificationService.EXTRA_CONVERSATION_ID_KEY);
        if (conversationIdKey != null) {
            api.removeNotificationsForConversation(conversationIdKey);
        } else {
            int type = intent.getIntExtra(NotificationManagerApi.ACTION_NOTIFICATION_CLEAR_TYPE_EXTRA, 0);
            api.removeAllNotificationsOfType(NotificationType.values()[type]);
        }
    }
}
