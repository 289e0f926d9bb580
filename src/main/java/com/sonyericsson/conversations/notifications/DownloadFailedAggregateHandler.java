/*
 * Builds and posts notifications for messages whose download failed. createNotificationItem loads
 * the message behind a URI, attaches its conversation and tags the item with the DOWNLOAD_FAILED
 * group type; the base handler keeps these items. getActionsForUpdatedState reads the current item
 * and conversation counts and produces either one notification for a single conversation, or a
 * child per conversation plus an inbox-style summary for several. The single notification and the
 * summary share the type ordinal as id, so each replaces the other when the conversation count
 * crosses one.
 */
package com.sonyericsson.conversations.notifications;

import android.app.Notification;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.model.MessageUtil;
import com.sonyericsson.conversations.ui.UiConfig;
import com.velnenor.conversations.debug.LogUtil;

import java.util.List;

/**
 * Aggregate handler for notifications for download failed.
 */
public final class DownloadFailedAggregateHandler extends BaseAggregateHandler {
    @Override
    protected NotificationManagerApi.NotificationType getType() {
        return NotificationManagerApi.NotificationType.DOWNLOAD_FAILED;
    }

    @Override
    protected NotificationItemApi createNotificationItem(
            Uri uri, String address, ConversationId conversationId, boolean isSilent) {
        // If the URI resolves to no message, an error is logged and null is returned instead of an
        // item.
        Message message = MessageUtil.fromUri(mContext, uri);
        if (message == null) {
            LogUtil.e("Could not create the notification for uri " + uri
                    + ". The uri returned a null message.");
            return null;
        }
        Conversation conversation = ApiHolder.getApis().getConversationManager()
                .reuseOrCreateConversation(conversationId.getThreadId());
        // Combining the conversation with this type gives each conversation's child a distinct id
        // inside the group.
        int notificationId = NotificationUtil.getUniqueId(conversationId, getType());
        BaseNotificationItem item = new DownloadFailedNotificationItem(mContext, message,
            conversation, isSilent, notificationId);
        item.setGroupType(getType());
        return item;
    }

    /**
     * Instant-message notifications produce no item here; the method always returns null.
     */
    @Override
    public NotificationItemApi createNotificationItem(ImNotification notification,
            boolean isSilent) {
        return null;
    }

    @Override
    public NotificationActionsApi getActionsForUpdatedState(boolean isSilent) {
        // The total count drives the single notification's text: 1 gives the single-failure
        // string, 4 gives the multiple-failure string formatted with 4.
        int allNotificationItemsCount = getNumberOfItems();
        int totalConversations = getNumberOfConversations();

        NotificationActions actions = new NotificationActions();
        // No branch runs when there are no conversations, leaving the returned action set empty.
        if (totalConversations == 1) { // Single notification
            DownloadFailedNotificationItem item =
                    (DownloadFailedNotificationItem) getItem(0);
            Notification notification = item
                    .getNotificationBuilder(allNotificationItemsCount, isSilent).build();
            actions.addNotificationToShow(notification,
                                          NotificationManagerApi.NotificationType.DOWNLOAD_FAILED.ordinal());

        } else if (totalConversations > 1) { // Summary notification
            // Add grouped child items
            List<NotificationItemApi> latestItemsFromConversations = getLastItemsInConversations();
            for (NotificationItemApi itemApi : latestItemsFromConversations) {
                DownloadFailedNotificationItem item = (DownloadFailedNotificationItem) itemApi;

                // Children get their own conversation's count and isSilent false, so none of them
                // sets a ticker.
                NotificationCompat.Builder notificationBuilder = item.getNotificationBuilder(
                        getNumberOfItems(item.mConversationIdKey), false);
                // The group key is the item's group type, set from getType() in
                // createNotificationItem, which lines the children up with the summary's group.
                notificationBuilder.setGroup(item.mGroupType.toString());
                Notification notification = notificationBuilder.build();
                actions.addNotificationToShow(notification, itemApi.getNotificationId());
            }

            // Add summary
            int allItems = getNumberOfItems();
            // The item at the last index only provides the silent ticker text, which depends only
            // on the count passed in.
            DownloadFailedNotificationItem item =
                    (DownloadFailedNotificationItem) getItem(allItems - 1);

            NotificationCompat.Builder notificationBuilder =
            new NotificationCompat.Builder(mContext, "conversation_default_channel");
            notificationBuilder.setContentTitle(mContext.getString(
                    R.string.conversation_strings_notification_title_messaging_txt));
            notificationBuilder.setContentText(
                    NotificationUtil.getContentTextForAggregationOfSeveralConversations(
                    latestItemsFromConversations));
            notificationBuilder.setSmallIcon(R.drawable.conv_notify_error);
            notificationBuilder.setColor(UiConfig.getPrimaryColor());
            notificationBuilder.setWhen(System.currentTimeMillis());
            notificationBuilder.setContentIntent(NotificationUtil.getContentIntentNoConversation(mContext,
                    NotificationManagerApi.NotificationType.DOWNLOAD_FAILED.ordinal()));
            notificationBuilder.setDeleteIntent(NotificationUtil.getDeleteIntent(
                    mContext, NotificationManagerApi.NotificationType.DOWNLOAD_FAILED));
            // The number shown is the total item count across every conversation.
            notificationBuilder.setNumber(allItems);
            notificationBuilder.setGroup(NotificationManagerApi.NotificationType.DOWNLOAD_FAILED.toString());
            notificationBuilder.setGroupSummary(true);
            // Silent updates move the summary to the messages channel and give it a ticker;
            // non-silent ones keep the default channel.
            if (isSilent) {
                notificationBuilder.setChannelId("conversation_messages_channel");
                notificationBuilder.setTicker(
                        item.getContentText(allItems));
            }

            // Set style inbox
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            int size = latestItemsFromConversations.size();
            int maxNumberOfNotificationsInInboxStyle = 5;
            // The list is read back to front with at most five lines, e.g. six conversations show
            // indices 5 down to 1.
            for (int id = 0; id < size && id < maxNumberOfNotificationsInInboxStyle; id++) {
                DownloadFailedNotificationItem itemForStyle =
                    (DownloadFailedNotificationItem) latestItemsFromConversations.
                    get(size - 1 - id);
                // A line uses its own conversation's count, so three failures there read as the
                // plural text with 3.
                int numberOfChildren = getNumberOfItems(itemForStyle.mConversationIdKey);
                inboxStyle.addLine(DownloadFailedNotificationItem
                    .getTickerText(itemForStyle.getContentTitle(),
                                   itemForStyle.getContentText(numberOfChildren)));
            }
            notificationBuilder.setStyle(inboxStyle);

            Notification summaryNotification = notificationBuilder.build();
            // Posting under the type ordinal reuses the single-conversation id, so the summary
            // takes that notification's place.
            actions.addNotificationToShow(summaryNotification,
                                          NotificationManagerApi.NotificationType.DOWNLOAD_FAILED.ordinal());

        }

        return actions;
    }
}
