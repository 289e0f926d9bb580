package com.sonyericsson.conversations.ui;

import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.sonyericsson.conversations.settings.SettingsManager;

/**
 * Keeps the RCS preferences and the settings manager in step. mPreferenceFragment must be set
 * before the listener fires, and it is cleared to null on unregister.
 */
final class JoynPreferences {

    /**
     * The settings manager instance.
     */
    SettingsManager mSettingsManager;

    /**
     * The preference fragment.
     */
    PreferenceFragment mPreferenceFragment;

    /**
     * Listener for the shared preferences.
     */
    SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              String key) {
            // Only the undelivered-message switch is mirrored into SettingsManager. The key may be
            // null on newer platforms, which would make this line throw.
            if (key.equals("pref_key_rcs_undelivered_message")) {
                SwitchPreference switchPreferenceUndeliveredMessages = (
                        SwitchPreference)mPreferenceFragment.findPreference(key);
                mSettingsManager.setUndeliveredMessageResendBehavior(
                        switchPreferenceUndeliveredMessages.isChecked());
            }
        }
    };

    /**
     * Creates a new JoynPreferences instance.
     * @param settingsManager the settings manager instance for the device.
     */
    public JoynPreferences(SettingsManager settingsManager) {
        mSettingsManager = settingsManager;
    }

    /**
     * Checks if JOYN preferences already exists in a preference fragment.
     * @param preferenceFragment the preference fragment to check.
     * @return true if JOYN preferences are added.
     */
    static boolean isAddedTo(PreferenceFragment preferenceFragment) {
        // The presence of the RCS category key is used as the marker that these preferences have
        // been added.
        return preferenceFragment
                .getPreferenceScreen()
                .findPreference("pref_key_category_rcs_settings") != null;
    }

    /**
     * Removes listeners from the preference fragment.
     * @param preferenceFragment the preference fragment instance.
     */
    public void unregisterListeners(PreferenceFragment preferenceFragment) {
        SharedPreferences sharedPreferences = preferenceFragment
                .getPreferenceScreen()
                .getSharedPreferences();
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(
                    mSharedPreferenceChangeListener);
        }
        // Dropped after unregistering, so a change event arriving later would hit a null fragment.
        mPreferenceFragment = null;
    }
}
