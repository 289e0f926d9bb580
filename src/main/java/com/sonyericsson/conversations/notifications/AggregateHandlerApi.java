package com.sonyericsson.conversations.notifications;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.sonyericsson.conversations.conversation.ConversationId;

/**
 * Interface for a class that merges the items of one notification type into the notifications
 * to show, and gives the actions that bring the shown notifications to its current state.
 */
interface AggregateHandlerApi {

    /**
     * @param context the context used to build the items and notifications
     */
    void setContext(Context context);

    /**
     * Adds an item for a message.
     *
     * @param uri the message uri
     * @param text the text of a reply sent from a notification, null for a received message
     * @param conversationId the conversation of the message
     * @param isSilent true if the item should not alert
     * @param isUpdate true if the item updates what the user acted on, so no ticker is shown
     * @return The actions to show the notifications with the item.
     */
    NotificationActionsApi getActionsToAddItem(Uri uri, String text, ConversationId conversationId,
            boolean isSilent, boolean isUpdate);

    /**
     * Adds an item for an im notification.
     *
     * @return The actions to show the notifications with the item.
     */
    NotificationActionsApi getActionsToAddItem(ImNotification imNotification, boolean isSilent);

    /**
     * @return The actions to remove every notification of the handler.
     */
    NotificationActionsApi getActionsToRemoveAllNotifications();

    /**
     * @return The actions to remove the items of the conversation.
     */
    NotificationActionsApi getActionsToRemoveNotificationsForConversation(String conversationIdKey);

    /**
     * Removes the items of the conversation; the notification shown for it stays as its bubble.
     *
     * @return The actions to show the other conversations.
     */
    NotificationActionsApi getActionsToRemoveNotificationsForBubbleConversation(
            String conversationIdKey);

    /**
     * @return The actions to remove the items that contain the id.
     */
    NotificationActionsApi getActionsToRemoveSpecificNotification(String notificationId);

    /**
     * @return The actions to remove the items that contain the message uri.
     */
    NotificationActionsApi getActionsToRemoveSpecificNotification(Uri notificationUri);

    /**
     * @return The items and shown notifications, to be restored by {@link #restoreFromBundle}.
     */
    Bundle convertToBundle();

    /**
     * Rebuilds the items saved by {@link #convertToBundle}. The context must be set first.
     */
    void restoreFromBundle(Bundle bundle);
}
