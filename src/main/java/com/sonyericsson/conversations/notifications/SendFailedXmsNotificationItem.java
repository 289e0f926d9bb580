package com.sonyericsson.conversations.notifications;

import android.app.Notification;
import android.content.Context;
import android.net.Uri;
import android.text.SpannableStringBuilder;

import androidx.core.app.NotificationCompat;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.ui.UiConfig;
import com.sonyericsson.conversations.util.ParticipantUtils;
import com.velnenor.conversations.util.AddressUtil;

import java.util.List;

/**
 * Implementation of NotificationItemApi to show the "Message failed to send" notification.
 */
public final class SendFailedXmsNotificationItem extends BaseNotificationItem {
    private Message mMessage;

    /**
     * Create item to show the "Message did not send" notification.
     *
     * @param context Context for creating the UI.
     * @param message Message to show in the notification.
     * @param conversation The conversation associated with the message.
     * @param isAlerting If the notification should make any noise.
     * @param itemId An id for this Item.
     */
    public SendFailedXmsNotificationItem(Context context, Message message, Conversation conversation, boolean isAlerting, int itemId) {
        super(context, conversation, isAlerting, itemId);
        mMessage = message;
    }

    /**
     * The item is ordered by the failed message's date, but the built notification shows the
     * current time.
     */
    @Override
    public long getWhen() {
        return mMessage.date;
    }

    @Override
    public CharSequence getTitle() {
        return getContentTitle();
    }

    @Override
    public CharSequence getContentText() {
        return getSendFailedContentText();
    }

    @Override
    public CharSequence getSummaryNotificationLineMultipleConversations() {
        return new SpannableStringBuilder(getContentTitle()).append(" ").append(getSummaryLineText());
    }

    @Override
    public CharSequence getSummaryNotificationLineSingleConversation() {
        return getSummaryLineText();
    }

    /**
     * Text matching is never supported for this item, so lookups by text never find it. Lookups by
     * message URI do.
     */
    @Override
    public boolean contains(String text) {
        return false;
    }

    @Override
    public boolean contains(Uri messageUri) {
        // A message with a null URI would throw here.
        return mMessage.getUri().equals(messageUri);
    }

    @Override
    public Notification getSingleNotification(boolean notifyOnlyOnce) {
        Notification notification = getNotificationBuilder(notifyOnlyOnce).build();
        return notification;
    }

    @Override
    public Notification getWearableNotification() {
        NotificationCompat.Builder builder = getNotificationBuilder(false);
        // Set the notification group type for grouping in the wrist. If more than one item belongs
        // to the same group type these notifications will be grouped automatically into a single notification
        // on the wrist.
        builder.setGroup(mGroupType.toString());
        return builder.build();
    }

    /**
     * The builder starts on the default channel. It moves to the messages channel only for an
     * alerting update that is not silent, so sound and vibration follow that channel.
     */
    private NotificationCompat.Builder getNotificationBuilder(boolean notifyOnlyOnce) {
        CharSequence contentTitle = getContentTitle();
        CharSequence contentText = getSendFailedContentText();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "conversation_default_channel");
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setSmallIcon(R.drawable.conv_notify_error);
        builder.setColor(UiConfig.getPrimaryColor());
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(getContentIntent());
        builder.setDeleteIntent(NotificationUtil.getDeleteIntent(mContext, mGroupType,
                mConversation.getId()));
        addPersons(builder);

        if (notifyOnlyOnce) {
            builder.setTicker(getTickerText(contentTitle.toString(), contentText.toString()));
            // Alerting only on sound and vibration if not silent mode is set (channel is not silent)
            if (!mIsSilent) {
                builder.setChannelId("conversation_messages_channel");
            }
        }
        return builder;
    }

    private String getSummaryLineText() {
        CharSequence contentTitle = getContentTitle();
        String contentText = getSendFailedContentText();
        return getTickerText(contentTitle.toString(), contentText).toString();
    }

    /**
     * With no participants, the generic messaging title is used. Otherwise the formatted
     * participant list is wrapped so number direction shows correctly in bidirectional text.
     */
    private SpannableStringBuilder getContentTitle() {
        SpannableStringBuilder contentTitle;
        List<Participant> participants = mConversation.getParticipants();
        if (participants.isEmpty()) {
            String tileFallback = mContext.getString(R.string.conversation_strings_notification_title_messaging_txt);
            contentTitle = new SpannableStringBuilder(tileFallback);
        } else {
            CharSequence source = ParticipantUtils.getFormattedList(mContext, participants);
            contentTitle = AddressUtil.formatBidiNumberString(source);
        }
        return contentTitle;
    }

    private String getSendFailedContentText() {
        return mContext.getString(R.string.conversation_strings_notification_content_sending_failed_single_txt);
    }
}
