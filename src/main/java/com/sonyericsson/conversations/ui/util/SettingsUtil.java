/*
 * Adjusts preference screens before they are shown: one method enables or disables the ringtone,
 * vibrate and LED notification entries together, and the other walks a preference tree and drops
 * entries that settings mark as hidden. Both methods skip any preference that is not found instead
 * of failing.
 */
package com.sonyericsson.conversations.ui.util;

import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import com.sonyericsson.conversations.notifications.NotificationUtil;
import com.sonyericsson.conversations.settings.Settings;

public class SettingsUtil {

    /**
     * Updates the notification settings dependent preferences
     *
     * @param prefScreen The preference screen containing the notification preferences.
     * @param updateValue The enabled state to set.
     */
    public static void updateNotificationEnabled(Context context, String key,
            PreferenceScreen prefScreen, boolean updateValue) {
        Preference notificationRingtone = prefScreen.findPreference("pref_key_ringtone");
        Preference notificationVibrate = prefScreen.findPreference("pref_key_vibrate");
        Preference notificationled = prefScreen.findPreference(
                "semc_pref_key_notification_led_enabled");
        if (notificationRingtone != null) {
            notificationRingtone.setEnabled(updateValue);
        }
        if (notificationled != null) {
            // When a notification provider is available, the LED entry is removed from the
            // notification category instead of being enabled or disabled, so updateValue has no
            // effect on it.
            if (NotificationUtil.isNotificationProviderAvailable(context)) {
                PreferenceCategory pc = (PreferenceCategory)prefScreen.
                        findPreference("pref_key_category_notification");
                pc.removePreference(notificationled);
            } else {
                notificationled.setEnabled(updateValue);
            }
        }
        if (notificationVibrate != null) {
            notificationVibrate.setEnabled(updateValue);
        }
    }

    /**
     * This method recursive find out of all preferences if the corresponding visibility
     * settings is set to visible or not and remove those that are not.
     * Preference categories left empty are removed as well.
     */
    public static void removeInvisiblePreference(Context context, PreferenceGroup pg) {
        // The index is advanced by hand because removing a child shifts the later ones down. For
        // example, with 3 children, removing the one at idx 1 leaves idx at 1, which now points at
        // the former third child, and the count drops to 2.
        int nrPreferences = pg.getPreferenceCount();
        int idx = 0;
        while (idx < nrPreferences) {
            Preference p = pg.getPreference(idx);
            if (p instanceof PreferenceGroup) {
                // Nested groups are cleaned first. A group left empty is removed only if it is a
                // PreferenceCategory; other empty groups, such as screens, are kept and skipped.
                if (((PreferenceGroup)p).getPreferenceCount() != 0) {
                    removeInvisiblePreference(context, (PreferenceGroup)p);
                }
                if (((PreferenceGroup)p).getPreferenceCount() == 0) {
                    if (p instanceof PreferenceCategory) {
                        pg.removePreference(p);
                        nrPreferences--;
                    } else {
                        idx++;
                    }
                } else {
                    idx++;
                }
                continue;
            }
            String key = p.getKey();
            boolean visible = true;
            Settings settings = Settings.getInstance(context);
            // A preference with key k is hidden when the setting "k_visibility" is false. If that
            // setting is missing, it stays visible. A preference without a key is never removed,
            // because every check below also needs a key.
            if (key != null) {
                visible = settings.getBoolean(key + "_visibility", true);
            }
            // The cell broadcast entry is always hidden on user and userdebug builds and on the
            // docomo brand, whatever its visibility setting says.
            if (key != null && key.equals("semc_pref_key_cellbroadcast_enabled") &&
                    (Build.TYPE.equals("userdebug") || Build.TYPE.equals("user") ||
                            Build.BRAND.equals("docomo"))) {
                visible = false;
            }
            if (visible && key != null && (key.equals("pref_key_mms_auto_retrieval")
                        || key.equals("pref_key_mms_retrieval_during_roaming"))) {
                boolean isMmsDisabled = settings.getBoolean("semc_pref_key_disable_mms", false);
                if (isMmsDisabled) {
                    visible = false;
                }
            }
            // The count drops only when removePreference reports success; otherwise idx moves on,
            // so the loop cannot spin on a preference it failed to remove.
            if (!visible && pg.removePreference(p)) {
                nrPreferences--;
            } else {
                idx++;
            }
        }
    }
}
