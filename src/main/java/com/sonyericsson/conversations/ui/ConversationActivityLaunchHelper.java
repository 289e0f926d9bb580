package com.sonyericsson.conversations.ui;

import android.content.Intent;
import android.text.TextUtils;

import com.sonyericsson.conversations.notifications.NotificationManagerApi;

/**
 * Contains helper to decide how to launch Conversation Activity.
 */
public final class ConversationActivityLaunchHelper {

    /**
     * Verify if the intent is notification with bundle that contains unread messages threads.
     *
     * @param intent the intent that started us.
     * @return if the intent is a notification intent or not.
     */
    public static boolean isNotificationIntent(Intent intent) {
        // An intent counts as a notification intent only when it carries a positive unread-thread
        // count.
        return getUnReadMessagesThreadsFromNotificationIntent(intent) > 0;
    }

    /**
     * Verify if we it is time to display conversation list pane.
     *
     * @param intent the intent that started us.
     * @return true if we should display list pane. False otherwise.
     */
    public static boolean shouldShowConversationListPane(Intent intent) {
        // Only a launcher-style MAIN action shows the list pane; a null action never matches.
        return TextUtils.equals(intent.getAction(), Intent.ACTION_MAIN);
    }

    /**
     * Retrieves the number of unread message threads from launch intent.
     * @param intent the intent that trigger the activity start.
     * @return the number of unread messages.
     */
    public static int getUnReadMessagesThreadsFromNotificationIntent(Intent intent) {
        // Returns 0 for an intent with no extras, the same default used when the key is absent.
        if (intent.getExtras() == null) {
            return 0;
        }
        return intent.getIntExtra(NotificationManagerApi.UNREAD_MESSAGE_THREADS, 0);
    }
}
