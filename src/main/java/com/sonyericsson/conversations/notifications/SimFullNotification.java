/*
 * Builds the SIM-full notification. An alerting add produces a titled notification that plays the
 * failure sound and opens the SIM message list; any other call returns null, so the base class
 * posts nothing.
 */
package com.sonyericsson.conversations.notifications;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.SimMessagesActivity;

/**
 * Display a notification when sim card is full
 */
class SimFullNotification extends Notification {
    /**
     * Constructor
     * @param context The application context
     * @param id Notification identity
     */
    public SimFullNotification(Context context, int id) {
        super(context, id);
    }

    @Override
    protected android.app.Notification getNotification(Uri uri, boolean isAlert) {
        int iconResId = R.drawable.conv_notify_sim_full;
        android.app.Notification notification = null;
        // Non-alert calls (addSilent, update) yield null, and the base class then only cancels
        // what is shown, so update() removes this notification.
        if (isAlert) {
            String title = mContext.getString(R.string.conversation_strings_notification_title_sim_full_txt);
            String text = mContext.getString(R.string.conversation_strings_notification_content_sim_full_txt);
            Intent intent = new Intent(mContext, SimMessagesActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            notification = createDefaultNotification(iconResId, title, text, intent);
            // The title doubles as the ticker text.
            notification.tickerText = title;
            notification.sound = NotificationUtil.getNotificationFailSoundUri();
        }
        return notification;
    }
}
