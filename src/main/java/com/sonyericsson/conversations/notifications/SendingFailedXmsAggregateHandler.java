/*
 * Aggregates notifications for SMS/MMS messages that failed to send. The base class creates one
 * item per failed message Uri through createNotificationItem and then asks
 * getActionsForUpdatedState what to post. That method posts nothing when there are no
 * conversations, and only the newest item when there is one conversation. With several
 * conversations it posts each conversation's newest item for the wrist plus an inbox-style group
 * summary for the phone. IM notifications are not handled and yield no item.
 */
package com.sonyericsson.conversations.notifications;

import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.model.MessageUtil;
import com.sonyericsson.conversations.notifications.NotificationManagerApi.NotificationType;
import com.sonyericsson.conversations.ui.UiConfig;
import com.velnenor.conversations.debug.LogUtil;

import java.util.List;

/**
 * Class that aggregates messages that are failed to send.
 */
public final class SendingFailedXmsAggregateHandler extends BaseAggregateHandler implements AggregateHandlerApi {

    /**
     * Rebuilt from the current items on every state change; the branch depends only on how many
     * conversations hold items.
     */
    @Override
    protected NotificationActionsApi getActionsForUpdatedState(boolean notifyOnlyOnce) {

        int numberOfConversations = getNumberOfConversations();
        NotificationActionsApi notificationActions = new NotificationActions();

        // An empty NotificationActions means this call neither shows nor cancels anything.
        if (numberOfConversations == 0) {
            // no conversation, thus no messages, thus no notifications
            // return an empty NotificationActions
            return notificationActions;
        }

        // Only the last, newest item is shown, under the fixed SENDING_FAILED id, so each new
        // failure replaces the previous notification.
        if (numberOfConversations == 1) {
            // One conversation contains one or several notifications
            NotificationItemApi item =  getItem(getNumberOfItems() - 1);
            notificationActions.addNotificationToShow(item.getSingleNotification(notifyOnlyOnce),
                    NotificationType.SENDING_FAILED.ordinal());
            return notificationActions;
        }

        if (numberOfConversations > 1) {
            // Several conversations with one or several notifications contained
            // first add all the notifications on wrist
            for (NotificationItemApi item : getLastItemsInConversations()) {
                // Each conversation's newest item is posted under its own id; its wearable builder
                // sets the group to the SENDING_FAILED type string.
                notificationActions.addNotificationToShow(item.getWearableNotification(), item.getNotificationId());
            }

            // Then add one group phone notification that contains one single line per conversation.
            int numberOfItems = getNumberOfItems();
            // The newest item overall supplies the ticker text when notifyOnlyOnce is set.
            NotificationItemApi item = getItem(numberOfItems - 1);
            List<NotificationItemApi> itemsPerConversation = getLastItemsInConversations();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "conversation_default_channel");
            builder.setContentTitle(mContext.getString(R.string.conversation_strings_notification_title_messaging_txt));
            builder.setContentText(NotificationUtil.getContentTextForAggregationOfSeveralConversations(itemsPerConversation));
            builder.setSmallIcon(R.drawable.conv_notify_error);
            builder.setColor(UiConfig.getPrimaryColor());
            builder.setWhen(System.currentTimeMillis());
            builder.setContentIntent(NotificationUtil.getContentIntentNoConversation(mContext, NotificationType.SENDING_FAILED.ordinal()));
            // The delete intent is built from the type alone, not from one conversation, because
            // the summary covers all of them.
            builder.setDeleteIntent(NotificationUtil.getDeleteIntent(mContext, NotificationType.SENDING_FAILED));

            // Set the number of items as the badge number.
            builder.setNumber(numberOfItems);

            // Assign all notifications in this AggregateHandler to the same notification group.
            builder.setGroup(NotificationType.SENDING_FAILED.toString());
            // The summary shares the group string with the wearable items, since
            // createNotificationItem sets their group type to SENDING_FAILED, so the system
            // bundles them under this summary.
            builder.setGroupSummary(true);

            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            // At most five lines are shown. For example, with 7 conversations the first 5 entries
            // of the list appear, while the badge number still counts every item.
            for (int i = 0; i < itemsPerConversation.size() && i < 5; i++) {
                CharSequence summary = itemsPerConversation.get(i).getSummaryNotificationLineMultipleConversations();
                style.addLine(summary);
            }

            builder.setStyle(style);
            // Only an alerting update moves to the messages channel and sets a ticker; otherwise
            // the summary stays on the default channel.
            if (notifyOnlyOnce) {
                builder.setChannelId("conversation_messages_channel");
                builder.setTicker(item.getSummaryNotificationLineSingleConversation());
            }
            // Posted under the same id as the single-conversation case, so going from one
            // conversation to several replaces that notification.
            notificationActions.addNotificationToShow(builder.build(), NotificationType.SENDING_FAILED.ordinal());
        }
        return notificationActions;
    }

    @Override
    protected NotificationItemApi createNotificationItem(Uri uri, String location, ConversationId conversationId, boolean notifyOnlyOnce) {
        // If the Uri no longer resolves to a message, null is returned and no item is added for
        // it.
        Message message = MessageUtil.fromUri(mContext, uri);
        if (message == null) {
            LogUtil.e("Could not create the notification for uri " + uri + ". The uri returned a null message.");
            return null;
        }
        // The conversation is looked up or created by thread id, not by the full ConversationId.
        Conversation conversation = ApiHolder.getApis().getConversationManager().reuseOrCreateConversation(conversationId.getThreadId());
        // The id depends on both the conversation and the type, so each conversation's wearable
        // notification gets a separate slot.
        int uniqueId = NotificationUtil.getUniqueId(conversationId, NotificationType.SENDING_FAILED);
        // notifyOnlyOnce is passed as the item's isAlerting flag.
        NotificationItemApi item = new SendFailedXmsNotificationItem(mContext, message, conversation, notifyOnlyOnce, uniqueId);
        item.setGroupType(NotificationType.SENDING_FAILED);
        return item;
    }

    @Override
    protected NotificationType getType() {
        return NotificationType.SENDING_FAILED;
    }

    @Override
    public NotificationItemApi createNotificationItem(ImNotification imNotification, boolean notifyOnlyOnce) {
        return null;
    }
}
