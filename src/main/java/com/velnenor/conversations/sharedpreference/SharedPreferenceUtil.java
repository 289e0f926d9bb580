package com.velnenor.conversations.sharedpreference;

import android.content.SharedPreferences;

public final class SharedPreferenceUtil {

    private SharedPreferenceUtil() {
    }

    /**
     * The phone number the user entered for the SIM in the given slot (0 or 1) in the settings,
     * under "pref_key_sim_1_number" or "pref_key_sim_2_number"; null when none was entered.
     */
    public static String getMyselfSimNumber(SharedPreferences preferences, int slotId) {
        // The slot is not checked: slot 2 would read "pref_key_sim_3_number".
        return preferences.getString("pref_key_sim_" + (slotId + 1) + "_number", null);
    }
}
