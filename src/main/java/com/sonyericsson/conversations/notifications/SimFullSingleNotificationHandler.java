/*
 * Posts and cancels a single notification telling the user that a SIM card's message storage is
 * full. Each instance is bound to either SIM_1_FULL or SIM_2_FULL, and that type's ordinal is used
 * as both the notification id and the PendingIntent request code. A tap opens SimMessagesActivity
 * for the matching slot. The add and remove actions use the same id, and the alternate add simply
 * rebuilds the same notification.
 */
package com.sonyericsson.conversations.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;

import androidx.core.app.NotificationCompat;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.notifications.NotificationManagerApi.NotificationType;
import com.sonyericsson.conversations.ui.SimMessagesActivity;
import com.sonyericsson.conversations.ui.UiConfig;
import com.sonyericsson.conversations.util.SubscriptionUtil;

/**
 * SingleNotificationHandler for notifications regarding out of memory for SIM cards
 */
public final class SimFullSingleNotificationHandler implements SingleNotificationHandlerApi {
    /**
     * Fixed at construction to one of the two SIM-full types and used to pick the title, the slot
     * and the ids.
     */
    private NotificationType mType;
    private Context mContext;

    /**
     * @param context context in which the notification should be shown.
     * @param type the notification type. The following types supplied here are
     * supported: SIM_1_FULL and SIM_2_FULL
     */
    public SimFullSingleNotificationHandler(Context context, NotificationType type) {
        // Any other type throws IllegalArgumentException, including null, which is not equal to
        // either constant.
        if (!(type == NotificationType.SIM_1_FULL || type == NotificationType.SIM_2_FULL)) {
            throw new IllegalArgumentException("Type " + type + " is not supported by "
                    + "SimFullSingleNotificationHandler");
        }
        mContext = context;
        mType = type;
    }

    @Override
    public NotificationActionsApi getActionsToAddItem() {
        NotificationActionsApi notificationActions = new NotificationActions();
        int payloadId = R.string.conversation_strings_notification_title_sim_full_txt;
        // Single-SIM devices get a generic title; multi-SIM devices get a title naming SIM 1 or
        // SIM 2.
        if (SubscriptionUtil.getInstance().isMultiSimDevice()) {
            payloadId = mType == NotificationType.SIM_1_FULL ?
                    R.string.conversation_strings_notification_title_sim_1_full_txt
                    : R.string.conversation_strings_notification_title_sim_2_full_txt;
        }
        String title = mContext.getString(payloadId);
        SpannableStringBuilder notificationTitle = new SpannableStringBuilder(title);
        String content = mContext.getString(R.string.conversation_strings_notification_content_sim_full_txt);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "conversation_messages_channel");
        builder.setSmallIcon(R.drawable.conv_notify_sim_full);
        builder.setColor(UiConfig.getPrimaryColor());
        builder.setContentTitle(notificationTitle);
        builder.setContentText(content);
        Intent i = new Intent(mContext, SimMessagesActivity.class);
        i.setAction(Intent.ACTION_VIEW);
        // SIM_1_FULL maps to slot 0 and SIM_2_FULL to slot 1, so the activity opens on the full
        // card.
        int slotIndex = mType == NotificationType.SIM_1_FULL ? 0 : 1;
        SubscriptionUtil.getInstance().addSimCardSlotIndexToIntent(i, slotIndex);
        // Using the type ordinal as the request code keeps the two SIMs' PendingIntents separate,
        // and FLAG_CANCEL_CURRENT replaces an older one with the same code so it carries the
        // current slot extra.
        builder.setContentIntent(PendingIntent.getActivity(mContext, mType.ordinal(), i,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        builder.setTicker(notificationTitle);
        // The same ordinal is cancelled in getActionsToRemoveNotification, so a repost replaces
        // rather than duplicates the notification.
        notificationActions.addNotificationToShow(builder.build(), mType.ordinal());
        return notificationActions;
    }

    /**
     * Rebuilds a fresh notification with the same id, so the existing one is replaced.
     */
    @Override
    public NotificationActionsApi getActionsToAddItemAlternate() {
        // Always show the same notification, thus no alternate
        return getActionsToAddItem();
    }

    @Override
    public NotificationActionsApi getActionsToRemoveNotification() {
        NotificationActionsApi notificationActions = new NotificationActions();
        // Only cancels the notification; it builds nothing.
        notificationActions.addNotificationIdToCancel(mType.ordinal());
        return notificationActions;
    }
}
