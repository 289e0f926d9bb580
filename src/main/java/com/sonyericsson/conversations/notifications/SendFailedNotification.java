package com.sonyericsson.conversations.notifications;

import android.content.Context;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import com.android.mms.transaction.SmsFailedUpdateNotificationsReceiver;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.model.Conversation;
import com.sonyericsson.conversations.util.ComponmentEnabler;
import com.sonyericsson.conversations.util.ParticipantUtils;

import java.text.Bidi;

/**
 * Display a notification when there is a failure in sending an MMS/SMS.
 */
class SendFailedNotification extends MessageNotification {

    /**
     * Constructor
     * @param context the context to be used
     * @param id notification identity
     */
    public SendFailedNotification(Context context, int id) {
        super(context, id);
    }

    /**
     * Display a notification that sending a message has failed.
     */
    @Override
    protected android.app.Notification getNotification(Uri uri, boolean isAlert) {
        android.app.Notification notification = null;
        updateIndicatorInfo(mContext, "send_failed_count");
        // Enables the failed-SMS receiver only while failed messages exist, and disables it again
        // when the count falls to zero.
        ComponmentEnabler.setComponmentEnabledState(mContext,
                SmsFailedUpdateNotificationsReceiver.class, mNrOfMessages > 0);
        if (mNrOfMessages > 0) {
            int smallIconResId = R.drawable.conv_notify_sending_failed;
            String contentText = null;
            // Exactly one failure uses the single text; two or more use the plural text with the
            // count.
            if (mNrOfMessages > 1) {
                contentText = mContext
                        .getString(R.string.conversation_strings_notification_content_sending_failed_multiple_txt,
                                mNrOfMessages);
            } else {
                contentText = mContext
                        .getString(R.string.conversation_strings_notification_content_sending_failed_single_txt);
            }
            notification = createMessageNotification(smallIconResId, contentText);
            // A silent update keeps the text but sets no ticker or sound.
            if (isAlert) {
                notification.tickerText = createAlertTicker(uri);
                notification.sound = NotificationUtil.getNotificationFailSoundUri();
            }
        }
        return notification;
    }

    /**
     * Creates the alert ticker. It contains the conversation name and the failure text.
     * @param uri Thread update uri, null is supported.
     * @return Alert ticker as String
     */
    private String createAlertTicker(Uri uri) {
        StringBuilder builder = new StringBuilder();
        String conversationName = null;
        String message = mContext
                .getString(R.string.conversation_strings_notification_content_sending_failed_single_txt);
        if (uri != null) {
            long threadId = findThreadId(mContext, uri);
            Conversation conversation = Conversation.fromThreadId(mContext, threadId);
            if (conversation != null) {
                conversationName = ParticipantUtils.formatList(mContext,
                        conversation.getParticipants());
            }
        }

        // The direction of the localized failure text decides where the '+' and the space go.
        Bidi mBidi = new Bidi(message, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);

        if (conversationName != null) {
            //Bidi algorithm treats '+' as a neutral char.
            //In right-to-left text the leading '+' is moved to the end.
            if (conversationName.startsWith("+")
                    && PhoneNumberUtils.isGlobalPhoneNumber(conversationName)
                    && (mBidi.isRightToLeft() || mBidi.isMixed())) {
                // Every '+' is removed, not only the first, before a single one is added at the
                // end; for example "+4612345" becomes "4612345+", which shows with the '+' first
                // in right-to-left text.
                conversationName = conversationName.replace("+", "");
                conversationName += "+";
            }
            builder.append(conversationName);
        } else {
            builder.append(mContext
                    .getString(R.string.conversation_strings_notification_title_messaging_txt));
        }

        builder.append(':');
        //Bidi algorithm treats ':' as a neutral char.
        //The space is only added for purely left-to-right text.
        if (mBidi.isLeftToRight() && !mBidi.isMixed()) {
            builder.append(' ');
        }

        builder.append(message);
        return builder.toString();
    }

}
