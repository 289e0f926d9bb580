/*
 * Service entry point that turns start intents into notification work. A CREATE intent with a data
 * uri passes that message uri to the Notifications object from Notifications.get. An UPDATE intent
 * asks that object to refresh its notifications. Empty or unknown actions do nothing, and the
 * service stops itself after each start.
 */
package com.sonyericsson.conversations.notifications;

import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import com.android.mms.transaction.ConversationService;

/**
 * Notification entry point for the Conversation application.
 */
public class MessageReceivedNotificationService extends ConversationService {
    private static final String TAG = "MessageReceivedNotificationService";

    private static final String CREATE_NOTIFICATION =
            "com.sonyericsson.conversations.notifications.MessageReceivedNotificationService.CREATE";

    private static final String UPDATE_NOTIFICATIONS =
            "com.sonyericsson.conversations.notifications.MessageReceivedNotificationService.UPDATE";

    @Override
    public void onStart(final Intent intent, final int startId) {
        final String action = intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            if (action.equals(CREATE_NOTIFICATION)) {
                // Message received notification requested.
                final Uri messageUri = intent.getData();
                // A CREATE intent without data is ignored.
                if (messageUri != null) {
                    // Handle new message arrived notification
                    final Notifications notifications = Notifications.get(this, 0);
                    notifications.add(messageUri);
                }
            } else if (action.equals(UPDATE_NOTIFICATIONS)) {
                // Notification update requested.
                final Notifications notifications = Notifications.get(this, 0);
                notifications.update();
            }
        }

        // The service stops after each start, whether or not the action matched, because each
        // request is handled synchronously within onStart.
        stopSelf();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Binding is not supported. The service is used only through start intents.
        return null;
    }
}
