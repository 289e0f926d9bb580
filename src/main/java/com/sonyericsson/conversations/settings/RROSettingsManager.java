/*
 * Abstract base for reading settings from resources by name: a map from setting key to resource
 * id, plus typed getters that subclasses implement. The constructor keeps the resources and map
 * only when all are valid, so containKey reports false after invalid or no-argument construction.
 */
package com.sonyericsson.conversations.settings;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

abstract class RROSettingsManager {

    private static final String TAG = "RROSettingsManager";

    protected Resources mResources = null;
    /**
     * Maps each setting key to a resource id; the RES_TYPE constants name the resource types.
     */
    protected HashMap<String, Integer> mSettingsMap = null;

    protected static final String RES_TYPE_BOOL    = "bool";
    protected static final String RES_TYPE_STRING  = "string";
    protected static final String RES_TYPE_INTEGER = "integer";

    public RROSettingsManager() {
    }

    public RROSettingsManager(Resources resources,
            HashMap<String, Integer> settingsMap) {
        // On invalid input, both fields stay null and every containKey call returns false.
        if (resources == null || settingsMap == null || settingsMap.isEmpty()) {
            Log.w(TAG, "invalid parameter");
            return;
        }
        mResources = resources;
        mSettingsMap = settingsMap;
    }

    /**
     * False for an empty key or when no map is set.
     */
    public boolean containKey(String key) {
        return (!TextUtils.isEmpty(key) && mSettingsMap != null && !mSettingsMap.isEmpty())
                ? mSettingsMap.containsKey(key) : false;
    }

    public abstract boolean getBoolean(String key, boolean defValue);
    public abstract int getInt(String key, int defValue);
    public abstract String getString(String key, String defValue);
}
