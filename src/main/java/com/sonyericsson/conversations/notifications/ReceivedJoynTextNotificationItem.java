/*
 * Builds the Android notification for one received chat text message, showing the message body
 * with a big-text style, a wearable conversation page and the reply and mark-as-read actions.
 * getSingleNotification and getWearableNotification both go through getNotificationBuilder, which
 * combines the title from getTitle and the text from getSummaryNotificationLineSingleConversation.
 * It then attaches an extender from createWearableExtender after addActions has filled it. The
 * group flag fixed in the constructor decides between a group or participant title, a bold sender
 * prefix and contact photos. The same content text feeds the collapsed line, the expanded big text
 * and the ticker.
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

public final class ReceivedJoynTextNotificationItem extends BaseNotificationItem {
    private ImTextNotification mImTextNotification;
    /**
     * Set once from the conversation id; it selects the group title and sender prefix and
     * suppresses contact photos for group chats.
     */
    private boolean mIsGroupChat;

    public ReceivedJoynTextNotificationItem(Context context, ImTextNotification imTextNotification,
            Conversation conversation, boolean silently, int notificationId) {
        super(context, conversation, silently, notificationId);
        mImTextNotification = imTextNotification;
        mIsGroupChat = mImTextNotification.getImConversationId().isGroupId();
    }

    @Override
    public final Notification getSingleNotification(boolean shouldIncludeMessage) {
        // The flag becomes the builder's silently argument, where true allows a ticker and the
        // messages channel.
        return getNotificationBuilder(shouldIncludeMessage).build();
    }
    @Override
    public final CharSequence getSummaryNotificationLineSingleConversation() {
        SpannableStringBuilder ret = new SpannableStringBuilder();
        if (mIsGroupChat) {
            // Group chats prefix the sender's display name in bold plus a space; a 6-character
            // name gives a bold span 0 to 6, the space at 6 and the text from 7.
            String name = ApiHolder.getApis().getContactManager().getDisplayNameWithFallback(
                    mImTextNotification.getContact().toString()).toString();
            ret.append(name);
            ret.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ret.append(" ");
        }
        // Only carriage returns are replaced, so "a\r\nb" becomes "a \nb" and the line feed stays.
        ret.append(mImTextNotification.getText().replaceAll("\r", " "));
        return ret;
    }

    @Override
    public final long getWhen() {
        return mImTextNotification.getWhen();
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
        // Reply and both mark-as-read actions are added every time, without checking whether the
        // message is already read.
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
        return createWearableExtender();
    }

    private NotificationCompat.WearableExtender createWearableExtender() {
        NotificationCompat.WearableExtender wearableExtender =
                new NotificationCompat.WearableExtender();
        // One-to-one chats show the contact photo as background; group chats get none.
        if (!mIsGroupChat) {
            wearableExtender.setBackground(getWearableContactPhoto());
        }
        // Every extender, for group and one-to-one chats alike, gets an extra page built from the
        // conversation.
        ExpandableNotificationUtil.addConversationPage(
                mContext, mConversation, wearableExtender);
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
                    mImTextNotification.getImConversationId().asGroupId());
        }
        return AddressUtil.formatBidiNumberString(ParticipantUtils.getFormattedList(mContext,
                mConversation.getParticipants()));
    }

    @Override
    public final CharSequence getSummaryNotificationLineMultipleConversations() {
        SpannableStringBuilder ret = new SpannableStringBuilder();
        ret.append(getTitle());
        // The span is applied before the summary is appended, so only the title is bold.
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
        // Matches on this text message's id alone.
        return mImTextNotification.getId().equals(messageId);
    }

    @Override
    public final boolean contains(Uri conversationUri) {
        // Items of this type never match a conversation URI.
        return false;
    }

    /**
     * When silently is true a ticker is always set, and the channel moves to the messages channel
     * only if the item was not created silent.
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

        // The expanded view reuses the same content text, including any bold sender prefix.
        ExpandableNotificationUtil.addBigTextStyle(builder, contentText);

        if (silently) {
            builder.setTicker(getTickerText(contentTitle, contentText));
            if (!mIsSilent) {
                builder.setChannelId("conversation_messages_channel");
            }
        }

        NotificationCompat.WearableExtender wearableExtender = createWearableExtender();
        // Actions go onto the extender before extend() copies it into the builder, so the wearable
        // shows them too.
        addActions(builder, wearableExtender);
        builder.extend(wearableExtender);

        NotificationUtil.updateNotificationCategory(builder);

        return builder;
    }
}
