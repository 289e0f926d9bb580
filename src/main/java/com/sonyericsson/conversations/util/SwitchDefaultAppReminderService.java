/*
 * Handles the reminder action for switching the default SMS app. When the app is not currently the
 * default, it posts the switch-default reminder notification and then writes false to the
 * preference that controls showing that reminder.
 */
package com.sonyericsson.conversations.util;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.notifications.NotificationManagerApi;

/**
 * Service for changing default application.
 */
public class SwitchDefaultAppReminderService extends IntentService {
    /**
     * Action sent via intent for changing default application.
     */
    public static final String INTENT_ACTION_SWITCH_DEFAULT_SMS_APP =
            SwitchDefaultAppReminderService.class.getPackage().getName() + ".action_switch_default_sms_app";

    /**
     * Construct an IntentService for this class.
     */
    public SwitchDefaultAppReminderService() {
        // The simple class name becomes the name of the IntentService worker thread.
        super(SwitchDefaultAppReminderService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        // Any other action is ignored.
        if (INTENT_ACTION_SWITCH_DEFAULT_SMS_APP.equals(action)) {
            // Already the default SMS app: return with no notification and the preference left
            // untouched.
            if (ApiHolder.getApis().getSettingsManager().mIsDefaultSmsApp) {
                return;
            }
            ApiHolder.getApis().getNotificationManagerProxy()
                    .add(NotificationManagerApi.NotificationType.SWITCH_DEFAULT_SMS_APP_REMINDER);
            // Set preference.
            SharedPreferences.Editor editor = ApiHolder.getApis().getSettingsManager().mSharedPreferences.edit();
            editor.putBoolean("pref_key_show_reminder_notification_to_switch_default_sms_app", false);
            // apply writes in the background, so the worker thread is not blocked on disk.
            editor.apply();
        }
    }
}
