/*
 * Turns instant-messaging failure events into notification items and builds what to post for the
 * failure group. createNotificationItem finds or creates the conversation for the event, derives a
 * notification id from it, and picks an item class by the event's runtime type.
 * getActionsForUpdatedState then reads the items the base class holds. One conversation yields
 * that item's own notification. Several conversations yield one child notification per
 * conversation plus an inbox-style summary. Each item is tagged with the JOYN_FAILED group type
 * before it is returned.
 */
package com.sonyericsson.conversations.notifications;

import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.ui.UiConfig;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.jms.ImConversationId;

import java.util.List;

/**
 * Handler of failure notifications.
 */
public final class JoynFailedAggregateHandler extends BaseAggregateHandler implements AggregateHandlerApi {
    @Override
    public final NotificationItemApi createNotificationItem(ImNotification imNotification, boolean isSilent) {
        // Group ids and one-to-one ids need different conversation-manager calls, and each call
        // first converts the id to its specific form.
        ImConversationId imConversationId = imNotification.getImConversationId();
        Conversation conversation;
        if (imConversationId.isGroupId()) {
            conversation = ApiHolder.getApis().getConversationManager()
                    .reuseOrCreateConversation(imConversationId.asGroupId());
        } else {
            conversation = ApiHolder.getApis().getConversationManager()
                    .reuseOrCreateConversationAndGetThreadId(imConversationId
                            .asOne2OneId());
        }
        // The id is derived from the conversation id together with the JOYN_FAILED type, and is
        // handed to the item constructor as its conversationHash argument.
        int notificationId = NotificationUtil.getUniqueId(
                conversation.getId(),
                NotificationManagerApi.NotificationType.JOYN_FAILED);
        NotificationItemApi notification;
        // Selects the item class by the event's runtime type; each of the five failure event kinds
        // has its own item that words that kind of failure.
        if (imNotification instanceof ImTextMessageFailNotification) {
            notification = new JoynTextMessageFailedNotificationItem(
                    mContext,
                    (ImTextMessageFailNotification) imNotification,
                    conversation,
                    isSilent,
                    notificationId);
        } else if (imNotification instanceof ImConversationInvitationFailNotification) {
            notification = new JoynConversationInvitationFailedNotificationItem(
                    mContext,
                    (ImConversationInvitationFailNotification) imNotification,
                    conversation,
                    isSilent,
                    notificationId);
        } else if (imNotification instanceof ImFileInvitationFailNotification) {
            notification = new JoynFileInvitationFailedNotificationItem(
                    mContext,
                    (ImFileInvitationFailNotification) imNotification,
                    conversation,
                    isSilent,
                    notificationId);
        } else if (imNotification instanceof ImFileMessageFailNotification) {
            notification = new JoynFileMessageFailedNotificationItem(
                    mContext,
                    (ImFileMessageFailNotification) imNotification,
                    conversation,
                    isSilent,
                    notificationId);
        } else if (imNotification instanceof ImUndeliveredNotification) {
            notification = new JoynUndeliveredNotificationItem(
                    mContext,
                    (ImUndeliveredNotification) imNotification,
                    conversation,
                    isSilent,
                    notificationId);
        } else {
            // Any other event type is reported through ErrorUtil and yields null, so callers get
            // no item for it.
            ErrorUtil.handleUnsupportedCase("Not a valid im notification type: " + imNotification);
            return null;
        }
        // Only the success path tags the item with the failure group; the null return above skips
        // it.
        notification.setGroupType(NotificationManagerApi.NotificationType.JOYN_FAILED);
        return notification;
    }

    @Override
    protected final NotificationManagerApi.NotificationType getType() {
        return NotificationManagerApi.NotificationType.JOYN_FAILED;
    }

    @Override
    protected final NotificationItemApi createNotificationItem(Uri normalizedUri,
                                                               String address,
                                                               ConversationId conversationId,
                                                               boolean isSilent) {
        // Address-based input produces no item here; failure items are built only from
        // ImNotification events by the overload above.
        return null;
    }

    @Override
    protected final NotificationActionsApi getActionsForUpdatedState(boolean isSilent) {
        int numConversations = getNumberOfConversations();
        NotificationActionsApi notificationActions = new NotificationActions();
        // With no conversations left, an empty action set is returned and nothing is posted.
        if (numConversations == 0) {
            return notificationActions;
        }
        if (numConversations == 1) {
            // Only the item at the last index is shown, as a single notification that alerts or
            // not according to isSilent, posted under the JOYN_FAILED ordinal as its id.
            NotificationItemApi item = getItem(getNumberOfItems() - 1);
            notificationActions.addNotificationToShow(item.getSingleNotification(isSilent),
                    NotificationManagerApi.NotificationType.JOYN_FAILED.ordinal());
        } else {
            // Each conversation's last item is posted as a non-alerting child notification under
            // that item's own id, ahead of the summary built below.
            for (NotificationItemApi oneItem : getLastItemsInConversations()) {
                notificationActions.addNotificationToShow(oneItem.getWearableNotification(),
                        oneItem.getNotificationId());
            }
            // numItems counts items, not conversations. For example, three conversations holding
            // four failures give a number of 4 but at most three inbox lines.
            int numItems = getNumberOfItems();
            NotificationItemApi item = getItem(numItems - 1);
            List<NotificationItemApi> lastItemsInConversations = getLastItemsInConversations();

            // The summary is posted under the same JOYN_FAILED ordinal id as the
            // single-conversation branch and uses JOYN_FAILED.toString() as its group key.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext,
                    "conversation_default_channel");
            builder.setContentTitle(mContext
                    .getString(R.string.conversation_strings_notification_title_messaging_txt));
            builder.setContentText(NotificationUtil
                    .getContentTextForAggregationOfSeveralConversations(
                            lastItemsInConversations));
            builder.setSmallIcon(R.drawable.conv_notify_error);
            builder.setColor(UiConfig.getPrimaryColor());
            builder.setWhen(System.currentTimeMillis());
            builder.setContentIntent(NotificationUtil
                    .getContentIntentNoConversation(mContext,
                            NotificationManagerApi.NotificationType.JOYN_FAILED.ordinal()));
            builder.setDeleteIntent(NotificationUtil.getDeleteIntent(mContext,
                    NotificationManagerApi.NotificationType.JOYN_FAILED));
            builder.setNumber(numItems);
            builder.setGroup(NotificationManagerApi.NotificationType.JOYN_FAILED.toString());
            builder.setGroupSummary(true);
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            // Caps the inbox at five lines. With seven conversations only the first five entries
            // of lastItemsInConversations are listed, while setNumber still counts every item.
            int maxNumConversations = 5;
            for (int i = 0; i < lastItemsInConversations.size() && i < maxNumConversations; i++) {
                style.addLine(lastItemsInConversations.get(i).getSummaryNotificationLineMultipleConversations());
            }
            builder.setStyle(style);
            // Only for a silent update does the summary move to the messages channel and carry a
            // ticker built from the item at the last index.
            if (isSilent) {
                builder.setChannelId("conversation_messages_channel");
                builder.setTicker(item.getSummaryNotificationLineSingleConversation());
            }
            notificationActions.addNotificationToShow(builder.build(),
                    NotificationManagerApi.NotificationType.JOYN_FAILED.ordinal());
        }
        return notificationActions;
    }

}
