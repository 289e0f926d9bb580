/*
 * Builds the Android notification for one received shared location in a chat, always showing the
 * same location text with the reply and mark-as-read actions. getSingleNotification and
 * getWearableNotification both go through getNotificationBuilder, which takes the title from
 * getTitle and the text from the single-conversation summary line. It then attaches the extender
 * from getWearableExtender after addActions has filled it. The group flag fixed in the constructor
 * decides between a group or participant title, a bold sender prefix and contact photos. Unlike
 * file transfers, there is no state-dependent text, thumbnail or expandable style.
 */
package com.sonyericsson.conversations.notifications;

import android.app.Notification;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import androidx.core.app.NotificationCompat;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.ui.UiConfig;
import com.sonyericsson.conversations.util.ParticipantUtils;
import com.velnenor.conversations.util.AddressUtil;

public final class ReceivedJoynGeolocNotificationItem extends BaseNotificationItem {
    private ImGeolocNotification mImGeolocNotification;
    /**
     * Set once from the conversation id; group chats get a sender prefix and group title but no
     * contact photo.
     */
    private boolean mIsGroupChat;

    public ReceivedJoynGeolocNotificationItem(Context context,
            ImGeolocNotification imGeolocNotification, Conversation conversation,
            boolean silently, int notificationId) {
        super(context, conversation, silently, notificationId);
        mImGeolocNotification = imGeolocNotification;
        mIsGroupChat = mImGeolocNotification.getImConversationId().isGroupId();
    }

    @Override
    public final Notification getSingleNotification(boolean shouldIncludeMessage) {
        return getNotificationBuilder(shouldIncludeMessage).build();
    }

    @Override
    public final CharSequence getSummaryNotificationLineSingleConversation() {
        SpannableStringBuilder ret = new SpannableStringBuilder();
        if (mIsGroupChat) {
            // Group chats prefix the sender's display name in bold plus a space, so a 4-character
            // name gives a bold span 0 to 4 and the location text starts at index 5.
            String name = ApiHolder.getApis().getContactManager().getDisplayNameWithFallback(
                    mImGeolocNotification.getContact().toString()).toString();
            ret.append(name);
            ret.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ret.append(" ");
        }
        // The text does not depend on any state of the location message.
        String summaryLine = mContext.getString(
                R.string.conversations_strings_rcs_location_invited_txt);
        ret.append(summaryLine);
        return ret;
    }

    @Override
    public final long getWhen() {
        return mImGeolocNotification.getWhen();
    }

    @Override
    public final Notification getWearableNotification() {
        // False keeps the default channel and sets no ticker; the group key from mGroupType
        // bundles this item on the wearable.
        NotificationCompat.Builder builder = getNotificationBuilder(false);
        builder.setGroup(mGroupType.toString());
        return builder.build();
    }

    @Override
    public final void addActions(NotificationCompat.Builder builder,
            NotificationCompat.WearableExtender wearableExtender) {
        // Both actions are added unconditionally, with no check of the message's read state.
        ExpandableNotificationUtil.addReplyAction(mContext, builder,
                wearableExtender, mConversation.getId(), null, mNotificationId, true);
        builder.addAction(ExpandableNotificationUtil.getMarkAsReadAction(
                mContext, mConversation.getId(), mNotificationId,
                ExpandableNotificationUtil.ActionStyle.HANDHELD));
        wearableExtender.addAction(ExpandableNotificationUtil.getMarkAsReadAction(
                mContext, mConversation.getId(), mNotificationId,
                ExpandableNotificationUtil.ActionStyle.WEARABLE));
    }

    @Override
    public final NotificationCompat.WearableExtender getWearableExtender() {
        // The builder uses this extender directly, so a one-to-one contact photo is its only
        // background and group chats get none.
        NotificationCompat.WearableExtender wearableExtender =
                new NotificationCompat.WearableExtender();
        if (!mIsGroupChat) {
            wearableExtender.setBackground(getWearableContactPhoto());
        }

        return wearableExtender;
    }

    @Override
    public final CharSequence getContentText() {
        return getSummaryNotificationLineSingleConversation();
    }

    @Override
    public final CharSequence getTitle() {
        if (mIsGroupChat) {
            // Group chats are titled from the group id; one-to-one chats use the participant list,
            // formatted for bidirectional display.
            return NotificationUtil.getGroupContentTitle(mContext,
                    mImGeolocNotification.getImConversationId().asGroupId());
        }
        return AddressUtil.formatBidiNumberString(ParticipantUtils.getFormattedList(mContext,
                mConversation.getParticipants()));
    }

    @Override
    public final CharSequence getSummaryNotificationLineMultipleConversations() {
        SpannableStringBuilder ret = new SpannableStringBuilder();
        ret.append(getTitle());
        // The bold span is set before the summary is appended, so it covers only the title.
        ret.setSpan(new StyleSpan(Typeface.BOLD), 0, ret.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // We show the latest message in the chat as summary only for 1 to 1 messages.
        if (!mIsGroupChat) {
            ret.append(" ");
            ret.append(getSummaryNotificationLineSingleConversation());
        }

        return ret;
    }

    @Override
    public final boolean contains(String messageId) {
        // Matches on this location message's id alone.
        return mImGeolocNotification.getId().equals(messageId);
    }

    @Override
    public final boolean contains(Uri conversationUri) {
        // Items of this type never match a conversation URI.
        return false;
    }

    /**
     * A true silently always sets a ticker and, when the item was not created silent, moves it
     * from the default channel to the messages channel.
     */
    private NotificationCompat.Builder getNotificationBuilder(boolean silently) {
        CharSequence contentTitle = getTitle();
        CharSequence contentText = getSummaryNotificationLineSingleConversation();

        NotificationCompat.Builder builder =  new NotificationCompat.Builder(mContext,
                "conversation_default_channel");
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setSmallIcon(R.drawable.conv_notify);
        builder.setColor(UiConfig.getPrimaryColor());
        builder.setWhen(getWhen());
        builder.setContentIntent(getContentIntent());
        builder.setDeleteIntent(NotificationUtil.getDeleteIntent(mContext, mGroupType,
                mConversation.getId()));
        addPersons(builder);
        if (!mIsGroupChat) {
            builder.setLargeIcon(getContactPhoto(0));
        }

        if (silently) {
            builder.setTicker(getTickerText(contentTitle, contentText));
        }

        if (!mIsSilent && silently) {
            builder.setChannelId("conversation_messages_channel");
        }

        // Actions are added before extend() copies the extender into the builder, so the wearable
        // receives them as well.
        NotificationCompat.WearableExtender wearableExtender = getWearableExtender();
        addActions(builder, wearableExtender);
        builder.extend(wearableExtender);

        NotificationUtil.updateNotificationCategory(builder);

        return builder;
    }
}
