/*
 * Builds the Android notification shown when a conversation invitation fails. The title depends on
 * the fail status: one fixed "invitation rejected" text for six statuses, otherwise the group
 * title or the formatted participant list. The content text is set for only two statuses and is
 * empty for all others. The single and wearable notifications share getNotificationBuilder, which
 * picks the alerting channel only when a ticker is shown and the item is not silent.
 */
package com.sonyericsson.conversations.notifications;

import android.app.Notification;
import android.content.Context;
import android.net.Uri;
import android.text.SpannableStringBuilder;

import androidx.core.app.NotificationCompat;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.ui.UiConfig;
import com.sonyericsson.conversations.util.ParticipantUtils;
import com.velnenor.conversations.util.AddressUtil;

public final class JoynConversationInvitationFailedNotificationItem extends BaseNotificationItem {

    private ImConversationInvitationFailNotification mImConversationInvitationFailNotification;
    private boolean mIsGroupChat;

    public JoynConversationInvitationFailedNotificationItem(Context context,
                                                            ImConversationInvitationFailNotification imConversationInvitationFailNotification,
                                                            Conversation conversation, boolean silent, int sequenceNumber) {
        super(context, conversation, silent, sequenceNumber);

        mImConversationInvitationFailNotification = imConversationInvitationFailNotification;
        // Decides whether the fallback title uses the group name or the participant list, and
        // whether summary lines include the content text.
        mIsGroupChat = mImConversationInvitationFailNotification.getImConversationId().isGroupId();
    }

    @Override
    public Notification getSingleNotification(boolean showTicker) {
        return getNotificationBuilder(showTicker).build();

    }

    @Override
    public Notification getWearableNotification() {
        final NotificationCompat.Builder notificationBuilder = getNotificationBuilder(false);
        // The wearable variant is never ticker-shown, so it stays on the default channel, and it
        // is grouped by this item's group type.
        notificationBuilder.setGroup(mGroupType.toString());
        return notificationBuilder.build();
    }

    private NotificationCompat.Builder getNotificationBuilder(boolean showTicker) {
        CharSequence title = getTitle();
        CharSequence contentText = getContentText();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "conversation_default_channel");
        builder.setContentTitle(title);
        builder.setContentText(contentText);
        builder.setSmallIcon(R.drawable.conv_notify_error);
        builder.setColor(UiConfig.getPrimaryColor());
        // The shown time is the build time, while getWhen reports the time stored in the fail
        // notification.
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(getContentIntent());
        builder.setDeleteIntent(NotificationUtil
                .getDeleteIntent(mContext, mGroupType, mConversation.getId()));

        addPersons(builder);

        // Silent items and builds without a ticker keep the default channel. Only an audible
        // ticker build moves to the messages channel.
        if (showTicker) {
            builder.setTicker(getTickerText(title.toString(), contentText.toString()));
            if (!mIsSilent) {
                builder.setChannelId("conversation_messages_channel");
            }
        }
        return builder;
    }

    @Override
    public CharSequence getContentText() {
        // Starts empty, so statuses without their own text, such as AUTO_REJECTED_BY_USER, give an
        // empty content line.
        String message = "";
        switch (mImConversationInvitationFailNotification.getStatus()) {
            case AUTO_REJECTED_TOO_MANY_SESSIONS_ALLOCATED:
                message = mContext.getString(
                        R.string.conversations_strings_rcs_chat_invite_auto_declined_too_many_sessions_txt);
                break;
            case AUTO_REJECTED_UNKNOWN_REASON:
                message = mContext.getString(
                        R.string.conversations_strings_rcs_chat_invite_auto_declined_unknown_reason_txt);
                break;
            default:
                break;
        }
        return message;
    }

    @Override
    public CharSequence getTitle() {
        switch (mImConversationInvitationFailNotification.getStatus()) {
            case AUTO_REJECTED_TOO_MANY_SESSIONS_ALLOCATED:
            case AUTO_REJECTED_UNKNOWN_REASON:
            case AUTO_REJECTED_BY_TIMEOUT:
            case AUTO_REJECTED_BY_REMOTE:
            case AUTO_REJECTED_BY_SECONDARY_DEVICE:
            case AUTO_REJECTED_BY_USER:
                return mContext.getString(R.string.conversation_strings_rcs_notification_title_chat_invitation_rejected_txt);
            default:
                break;
        }

        // Reached for statuses outside the listed six, such as AUTO_REJECTED_BY_SYSTEM.
        if (mIsGroupChat) {
            return NotificationUtil.getGroupContentTitle(mContext,
                    mImConversationInvitationFailNotification.getImConversationId().asGroupId());
        }
        return AddressUtil.formatBidiNumberString(ParticipantUtils.getFormattedList(mContext, mConversation.getParticipants()));
    }

    @Override
    public CharSequence getSummaryNotificationLineMultipleConversations() {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(getTitle());
        // Group chats show only the title in the summary line. One-to-one chats add a space and
        // the content text, which may be empty.
        if (!mIsGroupChat) {
            sb.append(" ");
            sb.append(getContentText());
        }
        return sb;
    }

    @Override
    public long getWhen() {
        return mImConversationInvitationFailNotification.getWhen();
    }

    @Override
    public CharSequence getSummaryNotificationLineSingleConversation() {
        return getContentText().toString();
    }

    @Override
    public boolean contains(Uri uri) {
        // Always reports no match, for any Uri or string.
        return false;
    }

    @Override
    public boolean contains(String s) {
        return false;
    }
}
