/*
 * Builds the notification shown when MMS or WAP push messages fail to download. getNotification
 * refreshes the thread and message counts from the threads table's download_failed_count column,
 * then builds a single or multiple count text through the base class. When an alert is requested,
 * it adds a ticker and the fail sound. The ticker names the conversation's participants, or falls
 * back to the messaging title, followed by the fixed single-failure text.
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
 * Class that handles notification creation and updates when a mms/wap push fails to download.
 */
class DownloadFailedNotification extends MessageNotification {

    /**
     * Constructor.
     *
     * @param context The context (Should be service)
     * @param id The notification id.
     */
    public DownloadFailedNotification(final Context context, final int id) {
        super(context, id);
    }

    @Override
    protected android.app.Notification getNotification(final Uri messageUri, final boolean alert) {
        android.app.Notification notification = null;
        // This must run first, because it sets mNrOfMessages, mNrOfThreads and mThreadId. The
        // count check and createMessageNotification rely on those fields.
        updateIndicatorInfo(mContext, "download_failed_count");

        if (mNrOfMessages > 0) {
            int iconResId = R.drawable.conv_notify_download_failed;

            // A count above one uses the formatted multiple text, for example 3 giving the plural
            // string with 3 filled in. Exactly one uses the plain single text.
            String contentText = (mNrOfMessages > 1) ? mContext.getString(
                    R.string.conversation_strings_notification_content_download_failed_multiple_txt,
                    mNrOfMessages) : mContext.getString(R.string.conversation_strings_notification_content_download_failed_single_txt);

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
        String messageText = mContext.getString(R.string.conversation_strings_notification_content_download_failed_single_txt);

        if (messageUri != null) {
            // findThreadId reads thread_id from the message row and returns -1 when the query
            // gives no row. The conversation lookup may then find nothing, and the title fallback
            // below is used.
            long threadId = findThreadId(mContext, messageUri);
            final Conversation conv = Conversation.fromThreadId(mContext, threadId);
            if (conv != null) {
                participants = ParticipantUtils.formatList(mContext, conv.getParticipants());
            }
        }
        Bidi messageTextBidi = new Bidi(
                messageText, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);

        if (participants != null) {
            // For right-to-left or mixed message text, a global number's leading plus is moved to
            // the end. replace removes every '+', so "+4612345" becomes "4612345+".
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
        // The colon is followed by a space only when the text is purely left to right.
        if (messageTextBidi.isLeftToRight() && !messageTextBidi.isMixed()) {
            ticker.append(' ');
        }
        ticker.append(messageText);

        return ticker.toString();
    }

}
