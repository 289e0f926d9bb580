/*
 * Builds notification items for incoming messages and turns the handler's current set of items
 * into the notifications to post. Two factory methods map either an IM notification object, or a
 * message URI plus an optional processor class name, to a concrete item. Each factory resolves the
 * conversation through the conversation manager and tags the item with the RECEIVED_MESSAGE group
 * type. getActionsForUpdatedState reads the item list and counts kept by the base handler and
 * chooses between four results: nothing, one item's own notification, one MessagingStyle
 * notification per conversation, or per-conversation notifications plus an InboxStyle group
 * summary. The two private builders share the channel names and group key, and each shows at most
 * five lines.
 */
package com.sonyericsson.conversations.notifications;

import static com.sonyericsson.conversations.notifications.NotificationManagerApi.NotificationType.RECEIVED_MESSAGE;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import com.google.common.base.Preconditions;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.model.MessageUtil;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.notifications.NotificationManagerApi.NotificationType;
import com.sonyericsson.conversations.ui.UiConfig;
import com.sonyericsson.conversations.util.ImageHandler;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.jms.ImConversationId;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Handler for aggregated received message notifications.
 */
public final class ReceivedMessageAggregateHandler extends BaseAggregateHandler
        implements AggregateHandlerApi {

    @Override
    public NotificationItemApi createNotificationItem(ImNotification imNotification,
            boolean isSilent) {
        // Which conversation-manager lookup is used depends on whether the IM id is a group id or
        // a one-to-one id; both paths yield a Conversation whose id feeds the notification id.
        Conversation conversation;
        ImConversationId imConversationId = imNotification.getImConversationId();
        if (imConversationId.isGroupId()) {
            conversation = ApiHolder.getApis().getConversationManager()
                    .reuseOrCreateConversation(imConversationId.asGroupId());
        } else {
            conversation = ApiHolder.getApis().getConversationManager()
                    .reuseOrCreateConversationAndGetThreadId(imConversationId.asOne2OneId());
        }
        // The notification id is computed from the resolved conversation's id together with the
        // RECEIVED_MESSAGE type.
        int notificationId = NotificationUtil.getUniqueId(conversation.getId(), RECEIVED_MESSAGE);
        NotificationItemApi notificationItem;
        // Dispatch is on the runtime type of the IM notification, and only these four subclasses
        // are supported. Any other type is reported through ErrorUtil and null is returned, so
        // callers must handle a null item.
        if (imNotification instanceof ImTextNotification) {
            notificationItem = new ReceivedJoynTextNotificationItem(
                    mContext, (ImTextNotification) imNotification, conversation, isSilent,
                    notificationId);
        } else if (imNotification instanceof ImGeolocNotification) {
            notificationItem = new ReceivedJoynGeolocNotificationItem(
                    mContext, (ImGeolocNotification) imNotification, conversation, isSilent,
                    notificationId);
        } else if (imNotification instanceof ImFileNotification) {
            notificationItem = new ReceivedJoynFileTransferNotificationItem(
                    mContext, (ImFileNotification) imNotification, conversation, isSilent,
                    notificationId);
        } else if (imNotification instanceof ImGroupInvitationNotification) {
            notificationItem = new ReceivedGroupChatInviteNotificationItem(
                    mContext, (ImGroupInvitationNotification) imNotification, conversation,
                    isSilent, notificationId);
        } else {
            ErrorUtil.handleUnsupportedCase("Not a valid im notification type: "
                    + imNotification);
            return null;
        }
        // The item is tagged with the received-message group type before it is handed out, so it
        // is set before any of the item's notifications are built.
        notificationItem.setGroupType(RECEIVED_MESSAGE);
        return notificationItem;
    }

    /**
     * A null processor class name means a stored SMS/MMS message that is loaded from the URI. A
     * non-null name produces a quick-reply item, whose conversation lookup depends on whether the
     * conversation id carries an IM id.
     */
    @Override
    protected NotificationItemApi createNotificationItem(Uri notificationUri,
            String processorClassName, ConversationId conversationId, boolean isSilent) {
        NotificationItemApi item;
        if (processorClassName == null) {
            Message message = MessageUtil.fromUri(mContext, notificationUri);
            // The URI may no longer resolve to a message, for example when the message was
            // deleted. In that case no item is created and null is returned after logging.
            if (message == null) {
                LogUtil.e("Could not create the notification for uri " + notificationUri
                        + ". The uri returned a null message.");
                return null;
            }
            Conversation conversation = ApiHolder.getApis().getConversationManager()
                    .reuseOrCreateConversation(conversationId.getThreadId());
            item = new ReceivedXmsNotificationItem(mContext, message, conversation, isSilent,
                    NotificationUtil.getUniqueId(conversationId, RECEIVED_MESSAGE));
        } else {
            Conversation conversation;
            ImConversationId imConversationId = conversationId.getImConversationId();
            // Without an IM id the conversation is looked up by thread id, and the URI is passed
            // on to the quick-reply item.
            if (imConversationId == null) {
                conversation = ApiHolder.getApis().getConversationManager()
                        .reuseOrCreateConversation(conversationId.getThreadId());
                item = new QuickReplyNotificationItem(mContext, notificationUri,
                        processorClassName, conversation,
                        NotificationUtil.getUniqueId(conversationId, RECEIVED_MESSAGE));
            } else {
                if (imConversationId.isGroupId()) {
                    conversation = ApiHolder.getApis().getConversationManager()
                            .reuseOrCreateConversation(imConversationId.asGroupId());
                } else {
                    conversation = ApiHolder.getApis().getConversationManager()
                            .reuseOrCreateConversationAndGetThreadId(
                                    imConversationId.asOne2OneId());
                }
                // For IM conversations the quick-reply item is created with a null URI. Only the
                // processor class name and the conversation identify it.
                item = new QuickReplyNotificationItem(
                        mContext, null, processorClassName, conversation,
                        NotificationUtil.getUniqueId(conversationId, RECEIVED_MESSAGE));
            }
        }
        item.setGroupType(RECEIVED_MESSAGE);
        return item;
    }

    @Override
    protected NotificationType getType() {
        return RECEIVED_MESSAGE;
    }

    /**
     * The counts come from the base handler's item list. The branches cover zero conversations,
     * one conversation with one item, one conversation with several items, and several
     * conversations.
     */
    @Override
    public NotificationActionsApi getActionsForUpdatedState(boolean withTicker) {

        int numItems = getNumberOfItems();
        int numConversations = getNumberOfConversations();

        NotificationActionsApi ret = new NotificationActions();

        // An empty NotificationActions object carries no notifications to show.
        if (numConversations == 0) {
            // Nothing left to show
            return ret;
        }
        if (numConversations == 1) {
            // A lone item posts its own single notification under its own id, with no aggregation.
            if (numItems == 1) {
                ret.addNotificationToShow(getItem(0).getSingleNotification(withTicker),
                        getItem(0).getNotificationId());
            } else {
                // All items belong to the one conversation, so the whole list is copied. Example:
                // three items in one conversation give one MessagingStyle notification with three
                // messages and number 3, posted under the first item's id with autoOpen set.
                NotificationItemApi lastItem = getItem(numItems - 1);
                List<NotificationItemApi> items = new ArrayList<>();

                for (NotificationItemApi item : mItems) {
                    items.add(item);
                }

                ret.addNotificationToShow(
                        getAggregatedNotificationSingleConversation(items,
                                lastItem, withTicker, true),
                        getItem(0).getNotificationId());
            }
        } else {
            // With several conversations, each conversation gets its own notification, followed by
            // a group summary.
            Set<String> conversationIdSet = getConversationsFromItems();
            Preconditions.checkNotNull(conversationIdSet);
            List<String> conversationIds = new ArrayList<>(conversationIdSet);

            NotificationItemApi lastItem = getItem(getNumberOfItems() - 1);
            // The newest item's conversation is moved to the end so its notification is posted
            // last. Example: [A, B, C] with the newest item in A becomes [B, C, A]. The order of
            // the rest follows the set's iteration order.
            if (conversationIds.contains(lastItem.getConversationIdKey())) {
                // Move the conversation to the end of the list so the convs are shown in order
                conversationIds.remove(lastItem.getConversationIdKey());
                conversationIds.add(lastItem.getConversationIdKey());
            }

            for (String conversationId: conversationIds) {
                List<NotificationItemApi> items =
                        getItemsForConversation(conversationId);
                // The newest item of each conversation supplies the title, intents and actions.
                // Its notification id is the one posted.
                NotificationItemApi item = items.get(items.size() - 1);

                // The ticker is only shown for the conversation that holds the newest item, so the
                // other conversations update quietly.
                boolean showTicker = withTicker && (conversationId.equals(lastItem
                        .getConversationIdKey()));
                ret.addNotificationToShow(getAggregatedNotificationSingleConversation(items, item,
                        showTicker, false), item.getNotificationId());
            }
            // The summary is posted under the enum ordinal instead of an item's id.
            ret.addNotificationToShow(getAggregatedNotificationSeveralConversations(),
                    RECEIVED_MESSAGE.ordinal());
        }

        return ret;
    }

    //Builds a MessagingStyle and adds it to a notification builder with items from the same
    //conversation
    private Notification getAggregatedNotificationSingleConversation(List<NotificationItemApi> items,
            NotificationItemApi lastItem, boolean withTicker, boolean autoOpen) {
        // The last item's large icon is used both for the bubble and as the avatar of every sender
        // that is not a quick reply.
        Bitmap largeIcon = lastItem.getLargeIcon();
        int length = items.size();
        // The default channel is replaced by the messages channel further down, but only when a
        // ticker is requested.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                mContext, "conversation_default_channel");
        builder.setContentTitle(lastItem.getTitle());
        builder.setContentText(lastItem.getContentText());
        builder.setSmallIcon(R.drawable.conv_notify);
        builder.setColor(UiConfig.getPrimaryColor());
        builder.setWhen(lastItem.getWhen());
        builder.setContentIntent(lastItem.getContentIntent());
        builder.setDeleteIntent(NotificationUtil.getDeleteIntent(
                mContext, RECEIVED_MESSAGE, lastItem.getConversation().getId()));
        // The badge number counts every item passed in, even though at most five messages are
        // added to the style.
        builder.setNumber(length);
        builder.setGroup(RECEIVED_MESSAGE.toString());

        NotificationCompat.WearableExtender wearableExtender = lastItem.getWearableExtender();
        lastItem.addActions(builder, wearableExtender);
        builder.extend(wearableExtender);

        ((BaseNotificationItem) lastItem).addPersons(builder);

        // The MessagingStyle user is the local "me" contact with the device owner's image.
        NotificationCompat.MessagingStyle messagingStyle =
                new NotificationCompat.MessagingStyle(NotificationUtil.getPerson(
                        mContext.getString(R.string.conversations_quick_gallery_me_contact_name),
                        ImageHandler.getNotificationContactImage(mContext,
                                Participant.MYSELF_PARTICIPANT, 0)));
        PendingIntent bubbleContentIntent = lastItem.getBubbleContentIntent();
        builder.setBubbleMetadata(NotificationUtil.getBubbleMetadata(
                mContext, largeIcon, bubbleContentIntent));
        builder.setShortcutId(ApiHolder.getApis().getShortcutsManager().getShortcutId(
                lastItem.getConversation()));

        // Show a maximum of 5 messages
        int start = Math.max(0, length - 5);
        // Example: with 8 items, start is 3, so items 3 through 7 (the newest five) are added in
        // order from oldest to newest.
        for (int i = start; i < length; i++) {
            NotificationItemApi notificationItem = items.get(i);
            // Quick-reply items are shown as sent by "me". Other items are attributed to the
            // conversation's participants, using the participant collection's string form with its
            // brackets removed.
            String formatString = notificationItem instanceof QuickReplyNotificationItem ?
                            mContext.getString(R.string.conversations_quick_gallery_me_contact_name)
                            : notificationItem
                            .getConversation().getParticipants().toString()
                            .replace("[", "").replace("]", "");
            Person person = notificationItem instanceof QuickReplyNotificationItem ?
                            NotificationUtil.getPerson(formatString,
                            ImageHandler.getNotificationContactImage(mContext,
                            Participant.MYSELF_PARTICIPANT, 0))
                            : NotificationUtil.getPerson(formatString, largeIcon);
            messagingStyle.addMessage(notificationItem.getContentText(),
                    notificationItem.getWhen(), person);
        }

        builder.setStyle(messagingStyle);

        // Only a ticker notification moves to the messages channel and gets a ticker line.
        if (withTicker) {
            builder.setChannelId("conversation_messages_channel");
            builder.setTicker(lastItem.getSummaryNotificationLineSingleConversation());
        }

        // autoOpen is true only on the single-conversation path. In the several-conversation case
        // the category update is applied to the summary instead.
        if (autoOpen) {
            NotificationUtil.updateNotificationCategory(builder);
        }

        return builder.build();
    }

    /**
     * Builds the InboxStyle group summary shown when items span several conversations, using the
     * newest item for the timestamp, the ticker and the persons.
     */
    private Notification getAggregatedNotificationSeveralConversations() {
        int numItems = getNumberOfItems();
        NotificationItemApi lastItem = getItem(numItems - 1);
        // Takes one item per conversation, which supplies both the content text and the inbox
        // lines.
        List<NotificationItemApi> items = getLastItemsInConversations();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                mContext, "conversation_default_channel");
        builder.setContentTitle(mContext.getString(
                R.string.conversation_strings_notification_title_messaging_txt));
        builder.setContentText(
                NotificationUtil.getContentTextForAggregationOfSeveralConversations(items));
        builder.setSmallIcon(R.drawable.conv_notify);
        builder.setColor(UiConfig.getPrimaryColor());
        builder.setWhen(lastItem.getWhen());
        builder.setContentIntent(NotificationUtil.getContentIntentNoConversation(
                mContext, RECEIVED_MESSAGE.ordinal()));
        builder.setDeleteIntent(NotificationUtil.getDeleteIntent(mContext, RECEIVED_MESSAGE));
        // The number here counts all items across all conversations, not the number of
        // conversations.
        builder.setNumber(numItems);
        builder.setGroup(RECEIVED_MESSAGE.toString());
        // The summary shares the RECEIVED_MESSAGE group key with the per-conversation
        // notifications built above, which is what lets it stand in for them as the group summary.
        builder.setGroupSummary(true);
        ((BaseNotificationItem) lastItem).addPersons(builder);

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        int length = items.size();
        // The list is read from its end, so its last entry becomes the first line. Example: with 7
        // entries the lines come from indices 6, 5, 4, 3 and 2.
        for (int i = 0; i < length && i < 5; i++) {
            style.addLine(
                    items.get(length - 1 - i).getSummaryNotificationLineMultipleConversations());
        }
        builder.setStyle(style);

        // Unlike the per-conversation notifications, the summary always gets a ticker, built from
        // the newest item's single-conversation line.
        builder.setTicker(lastItem.getSummaryNotificationLineSingleConversation());
        NotificationUtil.updateNotificationCategory(builder);

        return builder.build();
    }
}
