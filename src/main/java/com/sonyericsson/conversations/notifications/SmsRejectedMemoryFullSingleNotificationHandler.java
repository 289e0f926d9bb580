/*
 * Posts and cancels the notification shown when incoming SMS are rejected because message memory
 * is full. The SMS_REJECTED_MEMORY_FULL type's ordinal is used as the notification id and as the
 * PendingIntent request code, and a tap opens the conversation list. Adding builds the
 * notification on the messages channel, the alternate add repeats the same build, and removing
 * cancels that one id.
 */
package com.sonyericsson.conversations.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;

import androidx.core.app.NotificationCompat;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.notifications.NotificationManagerApi.NotificationType;
import com.sonyericsson.conversations.ui.ConversationListActivity;
import com.sonyericsson.conversations.ui.UiConfig;

/**
 * SingleNotificationHandler for notifications regarding out of memory for XMS
 */
public final class SmsRejectedMemoryFullSingleNotificationHandler implements SingleNotificationHandlerApi {
    /**
     * A single fixed type, so there is at most one such notification at a time.
     */
    private static final NotificationType TYPE = NotificationType.SMS_REJECTED_MEMORY_FULL;
    private Context mContext;

    public SmsRejectedMemoryFullSingleNotificationHandler(Context context) {
        mContext = context;
    }

    @Override
    public NotificationActionsApi getActionsToAddItem() {
        NotificationActionsApi notificationActions = new NotificationActions();
        String title = mContext.getString(R.string.conversations_strings_notification_sms_rejected_mem_full_title_txt);
        SpannableStringBuilder notificationTitle = new SpannableStringBuilder(title);
        String content = mContext.getString(R.string.conversations_strings_notification_sms_rejected_mem_full_content_txt);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "conversation_messages_channel");
        builder.setSmallIcon(R.drawable.conv_notify_sms_rejected_mem_full);
        builder.setColor(UiConfig.getPrimaryColor());
        builder.setContentTitle(notificationTitle);
        builder.setContentText(content);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this request code;
        // FLAG_IMMUTABLE stops the holder from altering the intent.
        builder.setContentIntent(
                PendingIntent.getActivity(mContext, TYPE.ordinal(), new Intent(mContext, ConversationListActivity.class).setAction(Intent.ACTION_VIEW),
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        builder.setTicker(notificationTitle);
        // Posting under the type ordinal again replaces any notification already shown rather than
        // adding a second one.
        notificationActions.addNotificationToShow(builder.build(), TYPE.ordinal());
        return notificationActions;
    }

    /**
     * Reposts the identical notification under the same id.
     */
    @Override
    public NotificationActionsApi getActionsToAddItemAlternate() {
        // Always show the same notification, thus no alternate
        return getActionsToAddItem();
    }

    @Override
    public NotificationActionsApi getActionsToRemoveNotification() {
        NotificationActionsApi notificationActions = new NotificationActions();
        // Matches the id used when adding, so it removes exactly the notification posted above.
        notificationActions.addNotificationIdToCancel(TYPE.ordinal());
        return notificationActions;
    }
}
