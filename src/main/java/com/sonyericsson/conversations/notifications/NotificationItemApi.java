package com.sonyericsson.conversations.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.sonyericsson.conversations.conversation.Conversation;

/**
 * Interface of methods used in the {@link NotificationItem} to implement text messages,
 * rich messaging or group chat notification.
 */
interface NotificationItemApi {

    /**
     * Gets the Wearable Extender for adding WearableExtender notification options.
     * The notification can be for a single and for grouped notifications.
     *
     * @return the {@link NotificationCompat.WearableExtender} related to the notification.
     * @see NotificationCompat.WearableExtender#addAction(NotificationCompat.Action)
     */
    public NotificationCompat.WearableExtender getWearableExtender();

    /**
     * Gets the conversationId related to that notification. This conversationId should be used
     * as identifier on others related notifications regarding the same notification type or
     * not, this way notification should be able to be clustered correctly in the the same
     * notification group.
     *
     * @return the conversation id related to this notification.
     */
    public String getConversationIdKey();

    /**
     * Provides the notification id used to create this notification.
     *
     * @return the notification id used to create the notification.
     */
    public int getNotificationId();

    /**
     * Gets the single notification after reading the message item, without any clustering
     * features.
     *
     * @param doNotify should alert regarding this notification
     * @return the notification if the notification is ready for showing, null if the
     *         notification has errors and as a result, should not be shown
     */
    public Notification getSingleNotification(boolean doNotify);

    /**
     * Gets the Wearable Notification after reading the message item, without any clustering
     * features. In case of single notifications.
     *
     * @return the notification if the notification is ready for showing, null if the
     *         notification has errors and as a result, should not be shown
     */
    public Notification getWearableNotification();

    /**
     * Adds Actions to the notificationBuilder.
     *
     * @param notificationBuilder the notification builder to add the actions to
     * @param extender the wearable extender to add the wearable actions to
     */
    public void addActions(NotificationCompat.Builder notificationBuilder,
            NotificationCompat.WearableExtender extender);

    /**
     * Gets the text to add below the message item in summary notifications including just a
     * single conversation notifications.
     * For example:
     * - Original message content received.
     *
     * @return the content text to show in the summary notification, null if the notification
     *         wrapper does not presents summary content.
     */
    public CharSequence getSummaryNotificationLineSingleConversation();

    /**
     * Gets the text to add below the message item in summary notifications including too multi
     * conversation notifications.
     * For example:
     * - Name Last name: Original message received.
     * - Other Name: Other message content received.
     *
     * @return the content text to show in the summary notification, null if the notification
     *         wrapper does not presents summary content.
     */
    public CharSequence getSummaryNotificationLineMultipleConversations();

    /**
     * Gets the title for the wrapped notification.
     *
     * @return the title text to show in the summary notification.
     */
    public CharSequence getTitle();

    /**
     * Gets the content for the wrapped notification.
     *
     * @return the content text to show in the summary notification, used with the
     *         {@link InboxStyle}.
     */
    public CharSequence getContentText();

    /**
     * Gets the time to show in the notification.
     *
     * @return the when
     */
    public long getWhen();

    /**
     * Gets the put extras represented by this notification.
     *
     * @return the bundle
     */
    public Bundle getBundle();

    /**
     * Sets the bundle extras to use for this notification summary.
     * For single notification should not be ever set.
     *
     * @param bundle - the bundle to set
     */
    public void setBundle(Bundle bundle);

    /**
     * Gets the large icon to be put on the Notification if the notification style allows the
     * representation of it.
     *
     * @return the Bitmap large icon or null
     */
    public Bitmap getLargeIcon();

    /**
     * Gets the {@link PendingIntent} that will be triggered by the notification for the main
     * activity of the application.
     *
     * @return the{@link PendingIntent} that will be triggered by the notification
     */
    public PendingIntent getContentIntent();

    /**
     * Gets the {@link PendingIntent} that will open the bubble if just have one
     * RecipientMessageItem, only should concern single notification items.
     *
     * @return the {@link PendingIntent} that will be triggered by the bubble notification
     */
    public PendingIntent getBubbleContentIntent();

    /**
     * Gets the {@link Conversation} related to the current notification item.
     *
     * @return the conversation
     */
    public Conversation getConversation();

    /**
     * Checks if the current notification contains reference to that conversationIdKey.
     *
     * @param conversationIdKey - the conversation id
     * @return true if they are related
     */
    public boolean contains(String conversationIdKey);

    /**
     * Checks if the current notification has inside any message for this contact uri.
     *
     * @param recipientAddress - the Uri to use for recipient research
     * @return true if this informational notification has any message related to that address.
     */
    public boolean contains(Uri recipientAddress);

    /**
     * Sets the notification type of this item.
     *
     * <p>This function expresses if the current notification is grouped or if it has a summary
     * notification, or if it is just a single notification.
     *
     * @param notificationType the type to use in this Notification Item.
     */
    void setGroupType(NotificationManagerApi.NotificationType notificationType);
}
