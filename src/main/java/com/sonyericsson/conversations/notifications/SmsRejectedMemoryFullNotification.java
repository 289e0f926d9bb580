/*
 * Builds the notification for an SMS rejected because memory is full. An alerting add yields a
 * notification that plays the failure sound and opens the conversation list; any other call yields
 * null.
 */
package com.sonyericsson.conversations.notifications;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.ConversationListActivity;

/**
 * Display a notification when a message was rejected due to memory full
 */
class SmsRejectedMemoryFullNotification extends Notification {
    /**
     * Constructor
     * @param context The application context
     * @param id Notification identity
     */
    public SmsRejectedMemoryFullNotification(Context context, int id) {
        super(context, id);
    }

    @Override
    protected android.app.Notification getNotification(Uri uri, boolean isAlert) {
        int iconResId = R.drawable.conv_notify_sms_rejected_mem_full;
        android.app.Notification notification = null;
        // With isAlert false the result is null, so the base class cancels the notification and
        // posts none; addSilent and updateAll therefore clear it.
        if (isAlert) {
            String title = mContext.getString(R.string.conversations_strings_notification_sms_rejected_mem_full_title_txt);
            String text = mContext.getString(R.string.conversations_strings_notification_sms_rejected_mem_full_content_txt);
            Intent intent = new Intent(mContext, ConversationListActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            // The PendingIntent's request code is the icon id, and FLAG_CANCEL_CURRENT replaces
            // any earlier intent with that code.
            notification = createDefaultNotification(iconResId, title, text, intent);
            notification.tickerText = title;
            notification.sound = NotificationUtil.getNotificationFailSoundUri();
        }
        return notification;
    }
}
