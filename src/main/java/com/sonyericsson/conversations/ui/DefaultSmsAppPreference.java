package com.sonyericsson.conversations.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.settings.SettingsManager;

/**
 * Settings entry for the default SMS app; a click opens the system's default apps screen.
 */
public class DefaultSmsAppPreference extends Preference {

    public DefaultSmsAppPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Names this app while it is the default SMS app; otherwise asks the user to make it so.
     */
    public void refreshTitleAndSummary(SettingsManager settings) {
        // Reflects the state at the time of the call. Call this again after the default SMS app
        // changes.
        if (settings.mIsDefaultSmsApp) {
            setTitle(R.string.app_name);
            // Clearing the summary removes the reminder text shown while this app is not the
            // default.
            setSummary(null);
        } else {
            setTitle(R.string.conversation_strings_notification_title_switch_default_app_reminder_txt);
            setSummary(
                    R.string.conversation_strings_notification_content_switch_default_app_reminder_txt);
        }
    }
}
