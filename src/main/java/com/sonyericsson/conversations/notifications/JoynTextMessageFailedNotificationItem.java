/*
 * Models one notification for a text message that could not be sent, and produces its Android
 * notification and summary lines. The body is always the same could-not-send string, and the title
 * names the group or the participants. One private builder serves both the single and the wearable
 * form, which differ only in alerting and in the group key. Apart from getContentText, the
 * overriding methods are final.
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

/**
 * Implementation for handling joyn failed notifications.
 */
public class JoynTextMessageFailedNotificationItem extends BaseNotificationItem {

    /**
     * Null when the short constructor is used; getTitle reads it for groups and getWhen always
     * reads it.
     */
    private ImTextMessageFailNotification mImTextMessageFailNotification;
    /**
     * Package-private and set only by the full constructor. It defaults to false, which sends
     * getTitle down the participant path.
     */
    boolean mIsGroupChat;

    /**
     * Stores no failure event, so mIsGroupChat stays false and getWhen must not be called, since
     * it dereferences the null field.
     */
    JoynTextMessageFailedNotificationItem(Context context,
                                          Conversation conversation,
                                          boolean isSilent,
                                          int conversationHash) {
        super(context, conversation, isSilent, conversationHash);
    }

    /**
     * Constructor for this class.
     * @param context the context to be used when creating a JoynTextMessageFailedNotificationItem.
     * @param imTextMessageFailNotification the JOYN Failed RCS notification.
     * @param conversation conversation related to the JOYN failed RCS notification.
     * @param isSilent true if this notification is to be shown in silent mode.
     */
    public JoynTextMessageFailedNotificationItem(Context context,
                                                 ImTextMessageFailNotification imTextMessageFailNotification,
                                                 Conversation conversation,
                                                 boolean isSilent,
                                                 int conversationHash) {
        super(context, conversation, isSilent, conversationHash);
        mImTextMessageFailNotification = imTextMessageFailNotification;
        mIsGroupChat = mImTextMessageFailNotification.getImConversationId().isGroupId();
    }

    @Override
    public final Notification getSingleNotification(boolean isAlert) {
        return getNotificationBuilder(isAlert).build();
    }

    @Override
    public final Notification getWearableNotification() {
        // A non-alerting wearable child grouped by mGroupType, which must be set before this call.
        NotificationCompat.Builder builder = getNotificationBuilder(false);
        builder.setGroup(mGroupType.toString());
        return builder.build();
    }

    private NotificationCompat.Builder getNotificationBuilder(boolean isAlert) {
        CharSequence contentTitle = getTitle();
        CharSequence contentText = getContentText();
        NotificationCompat.Builder b = new NotificationCompat.Builder(mContext,
                "conversation_default_channel");
        b.setContentTitle(contentTitle);
        b.setContentText(contentText);
        b.setSmallIcon(R.drawable.conv_notify_error);
        b.setColor(UiConfig.getPrimaryColor());
        b.setWhen(System.currentTimeMillis());
        b.setContentIntent(getContentIntent());
        b.setDeleteIntent(NotificationUtil.getDeleteIntent(mContext, mGroupType, mConversation
                .getId()));
        addPersons(b);
        // Alerts always get a ticker; only non-silent items switch to the messages channel.
        if (isAlert) {
            b.setTicker(getTickerText(contentTitle.toString(), contentText.toString()));
            if (!mIsSilent) {
                b.setChannelId("conversation_messages_channel");
            }
        }
        return b;
    }

    @Override
    public CharSequence getContentText() {
        // The same text for every failure, in groups and one-to-one chats alike.
        return mContext.getString(R.string.conversations_strings_notification_could_not_send);
    }

    @Override
    public final CharSequence getTitle() {
        if (mIsGroupChat) {
            return NotificationUtil.getGroupContentTitle(mContext,
                    mImTextMessageFailNotification.getImConversationId().asGroupId());
        }
        return AddressUtil.formatBidiNumberString(ParticipantUtils
                .getFormattedList(mContext, mConversation.getParticipants()));
    }

    @Override
    public final CharSequence getSummaryNotificationLineMultipleConversations() {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(getTitle());
        // For one-to-one chats the line reads as the participant list, a space, then the
        // could-not-send text; groups show the title alone.
        if (!mIsGroupChat) {
            ssb.append(" ");
            ssb.append(getContentText());
        }
        return ssb;
    }

    @Override
    public final long getWhen() {
        // Returns the event time, not the build time used by setWhen.
        return mImTextMessageFailNotification.getWhen();
    }

    @Override
    public final boolean contains(Uri uri) {
        return false;
    }

    @Override
    public final boolean contains(String address) {
        return false;
    }

    @Override
    public final CharSequence getSummaryNotificationLineSingleConversation() {
        return getContentText().toString();
    }
}
