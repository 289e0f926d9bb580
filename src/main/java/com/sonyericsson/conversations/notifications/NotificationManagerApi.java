package com.sonyericsson.conversations.notifications;

import android.net.Uri;
import android.os.Bundle;

import com.sonyericsson.conversations.conversation.ConversationId;

/**
 * Notification manager api
 */
public interface NotificationManagerApi {

    /** Constant for intent extra, so that services can know which set to clear */
    String ACTION_NOTIFICATION_CLEAR_TYPE_EXTRA
            = NotificationManagerApi.class.toString() + ".type";

    /** Constant for SharedPreferences, which notification thread ids are created for */
    String UNREAD_MESSAGE_THREADS
            = NotificationManagerApi.class.toString() + "unReadMessageThreads";

    /** Constant for SharedPreferences, which uris should be notified for */
    String UNREAD_MESSAGE_URI
            = NotificationManagerApi.class.toString() + ".unReadMessageUri";

    /**
     * Notification type
     */
    enum NotificationType {
        /** Received IM messages and SMS messages and MMS messages, can contain multiple threads */
        RECEIVED_MESSAGE(true),
        /** Contains one thread */
        SENDING_FAILED(true),
        /** Contains one thread */
        JOYN_FAILED(true),
        /** Contains one thread */
        DELIVERY_FAILED(true),
        /** Contains one thread */
        DOWNLOAD_FAILED(true),
        /** The sim card adapt space is full */
        SIM_1_FULL(false),
        /** The sim card adapt space is full */
        SIM_2_FULL(false),
        /** The received sms did not fit in mem */
        SMS_REJECTED_MEMORY_FULL(false),
        /** Contains one thread */
        CLASS_0_MESSAGE_RECEIVED(false),
        /** Remind the user to revert back to the other SMS app */
        SWITCH_DEFAULT_SMS_APP_REMINDER(false);

        /**
         * Fixed per constant; NotificationManager uses it to choose between the aggregate and the
         * single handler.
         */
        private final boolean mAggregate;

        /**
         * @return true if the notification of this type merges all notifications of this type into
         * one notification
         */
        public boolean isAggregate() {
            return mAggregate;
        }

        /**
         * The aggregate flag is set only by the constants' declarations.
         */
        NotificationType(boolean aggregate) {
            mAggregate = aggregate;
        }
    }

    /**
     * Updates the ui to reflect the current notification state
     * @param type type of notification
     */
    void add(NotificationType type);

    /**
     * Updates the ui to reflect the current notification state
     * @param type type of notification
     * @param notificationBundle notification bundle
     */
    void add(NotificationType type, Bundle notificationBundle);
    /**
     * Updates an aggregate notification with the new uri, updates the badge ui and might trigger
     * a sound.
     * @param uri uri
     * @param type type of notification
     * @param isSilent isSilent
     */
    void add(Uri uri, NotificationType type, boolean isSilent);

    /**
     * Updates an aggregate notification with the new message and updates the badge ui, but never
     * plays a sound.
     * @param messageUri message uri
     * @param message message
     * @param conversationId conversation id
     * @param type type of notification
     */
    void add(Uri messageUri, String message, ConversationId conversationId, NotificationType type);

    /**
     * Updates an aggregate notification with the new imNotification, updates the badge ui and might trigger
     * a sound. The ui is not updated for muted conversations or the conversation currently viewed.
     * @param imNotification imNotification
     * @param type type of notification
     * @param isSilent isSilent
     */
    void add(ImNotification imNotification, NotificationType type, boolean isSilent);

    /**
     * Removes the notification and saved notifications
     * @param type notification type
     */
    void removeAllNotificationsOfType(NotificationType type);

    /**
     * Removes all notifications that include the given conversation. Something should probably
     * replace the removed notification.
     * @param conversationIdKey key
     */
    void removeNotificationsForConversation(String conversationIdKey);

    /**
     * Remove notifications for bubble conversation
     * @param threadIdBubble conversation id key
     */
    void removeNotificationsForBubbleConversation(String threadIdBubble);

    /**
     * Removes a notifications that include the given id. Something should probably replace the
     * removed message.
     * @param notificationId notificationId
     */
    void removeSpecificNotification(String notificationId);

    /**
     * Removes a notifications that include the given uri. Something should probably replace the
     * removed message.
     * @param notificationUri notification uri
     */
    void removeSpecificNotification(Uri notificationUri);

    /**
     * Updates the badge icon. Call this method when the counter is changed, e.g. when message is
     * received or read.
     */
    void updateBadgeIcon();

}
