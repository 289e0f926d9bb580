/*
 * Builds the notification shown when sent messages fail to deliver. getNotification first
 * refreshes the thread and message counts from the threads table's delivery_failed_count column.
 * It then builds a single or multiple count text through the base class, and adds a ticker and the
 * fail sound only when an alert is requested. The ticker puts the conversation's participants, or
 * the generic messaging title, before the fixed single-failure text.
 */
package com.sonyericsson.conversations.notifications;

import android.content.Context;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.model.Conversation;
import com.sonyericsson.conversations.util.ParticipantUtils;

import java.text.Bidi;

/**
 * Class that handles notification creation and updates when a message fails to deliver.
 */
class DeliveryFailedNotification extends MessageNotification {

    /**
     * Constructor.
     *
     * @param context The context (Should be service)
     * @param id The notification id.
     */
    public DeliveryFailedNotification(final Context context, final int id) {
        super(context, id);
    }

    @Override
    protected android.app.Notification getNotification(final Uri messageUri, final boolean alert) {
        android.app.Notification notification = null;
        // This must run before the count check. It fills mNrOfMessages, mNrOfThreads and
        // mThreadId, which createMessageNotification reads to choose the title and the click
        // target uri.
        updateIndicatorInfo(mContext, "delivery_failed_count");

        // With no failed messages, null is returned and no notification is built.
        if (mNrOfMessages > 0) {
            int iconResId = R.drawable.conv_notify_delivery_failed;

            String contentText = (mNrOfMessages > 1) ? mContext.getString(
                    R.string.conversation_strings_notification_content_delivery_failed_multiple_txt,
                    mNrOfMessages) : mContext
                    .getString(R.string.conversation_strings_notification_content_delivery_failed_single_txt);

            notification = createMessageNotification(iconResId, contentText);
            if (alert) {
                notification.tickerText = createAlertTicker(messageUri);
                notification.sound = NotificationUtil.getNotificationFailSoundUri();
            }
        }
        return notification;
    }

    private String createAlertTicker(final Uri messageUri) {
        StringBuilder ticker = new StringBuilder();
        String participants = null;
        String messageText = mContext.getString(R.string.conversation_strings_notification_content_delivery_failed_single_txt);

        if (messageUri != null) {
            // The conversation is resolved directly from the message uri. If no uri or
            // conversation is found, participants stays null and the ticker starts with the
            // messaging title.
            final Conversation conv = Conversation.fromUri(mContext, messageUri);
            if (conv != null) {
                participants = ParticipantUtils.formatList(mContext, conv.getParticipants());
            }
        }
        Bidi messageTextBidi = new Bidi(
                messageText, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);

        if (participants != null) {
            // When the message text is right to left or mixed, a leading plus of a global number
            // is moved to the end. replace drops every '+', so "+4612345" becomes "4612345+".
            if (participants.startsWith("+") && PhoneNumberUtils.isGlobalPhoneNumber(participants)
                    && (messageTextBidi.isRightToLeft() || messageTextBidi.isMixed())) {
                participants = participants.replace("+", "") + "+";
            }
            ticker.append(participants);
        } else {
            ticker.append(mContext
                    .getString(R.string.conversation_strings_notification_title_messaging_txt));
        }
        ticker.append(':');
        // A space follows the colon only for purely left-to-right text, giving "Anna: text";
        // right-to-left text gets "Anna:text".
        if (messageTextBidi.isLeftToRight() && !messageTextBidi.isMixed()) {
            ticker.append(' ');
        }
        ticker.append(messageText);

        return ticker.toString();
    }
}
