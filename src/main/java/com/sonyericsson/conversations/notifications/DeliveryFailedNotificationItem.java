package com.sonyericsson.conversations.notifications;

import android.app.Notification;
import android.content.Context;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.ui.UiConfig;
import com.sonyericsson.conversations.util.ParticipantUtils;
import com.velnenor.conversations.util.AddressUtil;

/**
 * A DeliveryFailedNotificationItem is the complete data set for rendering
 * a Conversation notification in a notification center (status bar).
 */
public final class DeliveryFailedNotificationItem extends BaseNotificationItem {
    /**
     * The failed message; it provides the uri for contains and the timestamp for getWhen.
     */
    private Message mMessage;

    /**
     * Create a new DeliveryFailedNotificationItem.
     *
     * @param context Parent context, used to fetch resources.
     * @param message The Message to render.
     * @param isSilent If the notification should be silent, e.g. should not issue a ringtone.
     * @param notificationId unique id to differentiate this notification from others.
     */
    public DeliveryFailedNotificationItem(Context context, Message message,
            Conversation conversation, boolean isSilent, int notificationId) {
        super(context, conversation, isSilent, notificationId);
        mMessage = message;
    }

    @Override
    public Notification getSingleNotification(boolean isSilent) {
        return getNotificationBuilder(1,
                isSilent).build();
    }

    @Override
    public boolean contains(Uri uri) {
        // An item matches only the single message it was created for.
        return mMessage.getUri().equals(uri);
    }

    @Override
    public boolean contains(String text) {
        // Text matching is not supported, so this is always false.
        return false;
    }

    /**
     * Get the text shown for a single delivery failed message.
     *
     * @return The text to show.
     */
    private String getContentTextSingle() {
        return mContext.getString(R.string.conversation_strings_notification_content_delivery_failed_single_txt);
    }

    /**
     * Gets the detailed content text that should be shown in the notification. This text
     * contains notification info.
     *
     * @param numberOfMessages holds how many messages there are, if only one message it will
     *                  return a text with info about that message.
     * @return A text with info about the number of failed messages.
     */
    public String getContentText(int numberOfMessages) {
        String text;
        // Zero or negative counts fall through to the single text, like a count of one.
        if (numberOfMessages > 1) {
            text = mContext.getString(
                    R.string.conversation_strings_notification_content_delivery_failed_multiple_txt,
                    numberOfMessages);
        } else {
            text = getContentTextSingle();
        }
        return text;
    }

    @Override
    public CharSequence getTitle() {
        return getContentTitle();
    }

    @Override
    public CharSequence getContentText() {
        return getContentTextSingle();
    }

    @Override
    public CharSequence getSummaryNotificationLineMultipleConversations() {
        // The same line is used whether the summary covers one or several conversations.
        return getSummaryNotificationLineSingleConversation();
    }

    @Override
    public CharSequence getSummaryNotificationLineSingleConversation() {
        return getTickerText(getContentTitle(), getContentTextSingle());
    }

    @Override
    public Notification getWearableNotification() {
        NotificationCompat.Builder notificationBuilder = getNotificationBuilder(
                1, false);
        notificationBuilder.setGroup(this.mGroupType.toString());
        return notificationBuilder.build();
    }

    @Override
    public long getWhen() {
        // Sorting uses the message date, while the posted notification's when is the current time.
        return mMessage.date;
    }

    /**
     * noOfMessages selects the single or multiple text; isSilent controls the ticker and channel.
     */
    NotificationCompat.Builder getNotificationBuilder(int noOfMessages,
            boolean isSilent) {
        CharSequence title = getContentTitle();
        String contentText = getContentText(noOfMessages);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext,
                "conversation_default_channel");
        builder.setContentTitle(title);
        builder.setContentText(contentText);
        builder.setSmallIcon(R.drawable.conv_notify_delivery_failed);
        builder.setColor(UiConfig.getPrimaryColor());
        // The shown time is when the notification is rebuilt, not when the message failed.
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(getContentIntent());
        builder.setDeleteIntent(
                NotificationUtil.getDeleteIntent(mContext, mGroupType, mConversation.getId()));
        addPersons(builder);

        if (isSilent) {
            builder.setTicker(getTickerText(title.toString(), contentText));
            // The channel changes only when the update is silent but the item itself was created
            // non-silent.
            if (!mIsSilent) {
                builder.setChannelId("conversation_messages_channel");
            }
        }
        return builder;
    }

    CharSequence getContentTitle() {
        // The participant list is formatted for bidirectional text so numbers display correctly in
        // right-to-left locales.
        CharSequence title = AddressUtil.formatBidiNumberString(
                ParticipantUtils.getFormattedList(mContext, mConversation.getParticipants()));
        return title;
    }
}
