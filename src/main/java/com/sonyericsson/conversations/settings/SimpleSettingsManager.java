/*
 * Reads configuration values stored as Android resources. Each typed getter looks the key up in
 * mSettingsMap to get a resource id, checks the resource's type name, and reads the value through
 * mResources. The caller's default comes back instead of an exception when the key is null or
 * empty, is not in the map, maps to a resource of another type, or maps to an id the resources
 * cannot resolve. The last three cases also log a warning.
 */
package com.sonyericsson.conversations.settings;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

/**
 *Setting Manager should be own by Conversation.
 */
class SimpleSettingsManager extends RROSettingsManager {
    private static final String TAG = "SimpleSettingsManager";

    /**
     * @param res
     * @param settingsMap
     */
    public SimpleSettingsManager(Resources res, HashMap<String, Integer> settingsMap) {
        super(res, settingsMap);
    }

    /**
     * Get boolean value form Setting items.
     * @param key
     * @param defValue
     * @return true or false
     */
    @Override
    public boolean getBoolean(String key, boolean defValue) {
        boolean res = defValue;
        // TextUtils.isEmpty covers both null and "", so an empty key returns defValue without a
        // map lookup or a log line.
        if (TextUtils.isEmpty(key)) {
            return res;
        }

        Integer i = mSettingsMap.get(key);
        if (i != null) {
            int rid = i;
            try {
                // The type name is the resource kind, for example "bool" for an R.bool id.
                // Checking it first keeps a key mapped to an R.integer id from being read as a
                // boolean; such a call logs and returns defValue.
                String type = mResources.getResourceTypeName(rid);
                if ("bool".equals(type)) {
                    res = mResources.getBoolean(rid);
                } else {
                    Log.w(TAG, "Not a boolean setting item");
                }
            } catch (Resources.NotFoundException e) {
                // Thrown by getResourceTypeName or the typed read when no resource exists for the
                // mapped id; the default is kept.
                Log.w(TAG, "Rid is not found");
            }
        } else {
            Log.w(TAG, "Can not find the key in setting map");
        }

        return res;
    }

    /**
     * Get int value form Setting items.
     * @param key
     * @param defValue
     * @return int value
     */
    @Override
    public int getInt(String key, int defValue) {
        int res = defValue;
        if (TextUtils.isEmpty(key)) {
            return res;
        }

        Integer i = mSettingsMap.get(key);
        if (i != null) {
            int rid = i;
            try {
                String type = mResources.getResourceTypeName(rid);
                // Only R.integer resources are read here, so a key mapped to a string resource
                // holding digits still yields defValue.
                if ("integer".equals(type)) {
                    res = mResources.getInteger(rid);
                } else {
                    Log.w(TAG, "Not a int setting item");
                }
            } catch (Resources.NotFoundException e) {
                Log.w(TAG, "Rid is not found");
            }
        } else {
            Log.w(TAG, "Can not find the key in setting map");
        }

        return res;
    }

    /**
     * Get string value form Setting items.
     * @param key
     * @param defValue
     * @return string value
     */
    @Override
    public String getString(String key, String defValue) {
        String res = defValue;
        if (TextUtils.isEmpty(key)) {
            return res;
        }

        Integer i = mSettingsMap.get(key);
        if (i != null) {
            int rid = i;
            try {
                String type = mResources.getResourceTypeName(rid);
                if ("string".equals(type)) {
                    res = mResources.getString(rid);
                } else {
                    Log.w(TAG, "Not a string setting item");
                }
            } catch (Resources.NotFoundException e) {
                Log.w(TAG, "Rid is not found");
            }
        } else {
            Log.w(TAG, "Can not find the key in setting map");
        }

        return res;
    }

}
