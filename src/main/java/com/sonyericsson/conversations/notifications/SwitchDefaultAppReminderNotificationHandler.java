/*
 * Posts a reminder notification asking the user to make this package the default SMS app, and
 * cancels it on request. A tap runs the system change-default-SMS-app intent from IntentFactory
 * through a one-shot PendingIntent, and the notification dismisses itself. The
 * SWITCH_DEFAULT_SMS_APP_REMINDER ordinal is both the notification id and the request code, so
 * adding and removing act on the same notification.
 */
package com.sonyericsson.conversations.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.notifications.NotificationManagerApi.NotificationType;
import com.sonyericsson.conversations.ui.IntentFactory;
import com.sonyericsson.conversations.ui.UiConfig;

/**
 * Handler that posts/cancels a notification when we should remind the user to switch to use
 * Conversations as the default SMS app.
 */
public final class SwitchDefaultAppReminderNotificationHandler implements SingleNotificationHandlerApi {

    /**
     * The type ordinal, computed once and shared by the notification id, the PendingIntent request
     * code and the cancel action.
     */
    private final int mId;
    private Context mContext;

    /**
     * Package-private, so only code in the notifications package can create this handler.
     */
    SwitchDefaultAppReminderNotificationHandler(Context context) {
        mId = NotificationType.SWITCH_DEFAULT_SMS_APP_REMINDER.ordinal();
        mContext = context;
    }

    @Override
    public NotificationActionsApi getActionsToAddItem() {
        NotificationActionsApi notificationActions = new NotificationActions();
        String contentTitle =
                mContext.getString(R.string.conversation_strings_notification_title_switch_default_app_reminder_txt);
        String contentText =
                mContext.getString(R.string.conversation_strings_notification_content_switch_default_app_reminder_txt);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "conversation_messages_channel");
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setSmallIcon(R.drawable.conv_notify);
        builder.setColor(UiConfig.getPrimaryColor());
        builder.setTicker(contentTitle);
        // The reminder goes away when tapped.
        builder.setAutoCancel(true);

        // Opens the system dialog for making this package the default SMS app.
        Intent urlIntent = IntentFactory.getFactory()
                .getChangeDefaultSmsPackageIntent(mContext.getPackageName(), mContext);
        // FLAG_ONE_SHOT lets the PendingIntent fire once, which fits a notification that
        // auto-cancels on tap.
        builder.setContentIntent(PendingIntent.getActivity(mContext, mId, urlIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));

        // The full reminder text is also set as big text so it can be read when the notification
        // is expanded.
        ExpandableNotificationUtil.addBigTextStyle(builder, contentText);

        notificationActions.addNotificationToShow(builder.build(), mId);
        return notificationActions;
    }

    @Override
    public NotificationActionsApi getActionsToRemoveNotification() {
        NotificationActionsApi notificationActions = new NotificationActions();
        notificationActions.addNotificationIdToCancel(mId);
        return notificationActions;
    }

    /**
     * Returns null rather than actions, unlike the SIM-full and memory-full handlers, which repost
     * their notification.
     */
    @Override
    public NotificationActionsApi getActionsToAddItemAlternate() {
        // Single notification
        return null;
    }
}
