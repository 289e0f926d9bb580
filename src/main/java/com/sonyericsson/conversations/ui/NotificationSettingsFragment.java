package com.sonyericsson.conversations.ui;

import android.content.Context;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.settings.Settings;
import com.sonyericsson.conversations.ui.util.SettingsUtil;

/**
 * Notification settings: whether messages notify, and their sound, vibration and light, kept
 * under the keys MmsConfig reads them from.
 */
public class NotificationSettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getActivity();
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
        setPreferenceScreen(screen);
        PreferenceCategory category = new PreferenceCategory(context);
        category.setKey(Settings.KEY_NOTIFICATION_CATEGORY);
        category.setTitle("Notifications");
        screen.addPreference(category);

        SwitchPreference enabled = addSwitch(category, Settings.KEY_NOTIFICATION_ENABLED,
                "Notifications", R.bool.notification_enabled);
        RingtonePreference ringtone = new RingtonePreference(context);
        ringtone.setKey(Settings.KEY_NOTIFICATION_RINGTONE);
        ringtone.setTitle("Notification sound");
        ringtone.setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
        ringtone.setDefaultValue(getString(R.string.notification_ringtone));
        category.addPreference(ringtone);
        addSwitch(category, Settings.KEY_NOTIFICATION_VIBRATE, "Vibrate",
                R.bool.notification_vibration);
        addSwitch(category, Settings.KEY_NOTIFICATION_LED_ENABLED, "Notification light",
                R.bool.notification_led_enabled);

        SettingsUtil.removeInvisiblePreference(context, screen);
        // Sound, vibration and light can be changed only while notifications are on.
        SettingsUtil.updateNotificationEnabled(context, Settings.KEY_NOTIFICATION_ENABLED, screen,
                enabled.isChecked());
        enabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SettingsUtil.updateNotificationEnabled(getActivity(), preference.getKey(),
                        getPreferenceScreen(), (Boolean) newValue);
                return true;
            }
        });
    }

    private SwitchPreference addSwitch(PreferenceCategory category, String key, String title,
            int defaultValueResId) {
        SwitchPreference preference = new SwitchPreference(getActivity());
        preference.setKey(key);
        preference.setTitle(title);
        preference.setDefaultValue(getResources().getBoolean(defaultValueResId));
        category.addPreference(preference);
        return preference;
    }
}
