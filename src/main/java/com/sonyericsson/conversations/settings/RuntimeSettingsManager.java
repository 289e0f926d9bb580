/*
 * Copies resource-defined defaults into the app's default SharedPreferences and reads them back by
 * type. The constructor binds the resources, the key-to-resource map and one shared editor. init
 * walks the map, stages each value by its resource type through the put methods, and then applies
 * every staged edit at once. Reads go straight to SharedPreferences and fall back to the caller's
 * default on an empty key, an unset store or a type mismatch.
 */
package com.sonyericsson.conversations.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Set;

class RuntimeSettingsManager extends RROSettingsManager {
    private static final String TAG = "RuntimeSettingsManager";

    /**
     * Set only when the constructor accepts its arguments. The getters tolerate null, but the put
     * methods dereference it.
     */
    protected SharedPreferences mPrefs = null;

    /**
     * One editor shared by all puts, so every staged key is written by the single apply in init.
     * Subclasses may stage on it too.
     */
    protected SharedPreferences.Editor mEditor = null;

    public RuntimeSettingsManager(Context context, HashMap<String, Integer> settingsMap) {
        if (context == null || settingsMap == null || settingsMap.isEmpty()) {
            Log.i(TAG, "invalid parameter");
        } else {
            // Falls back to the given context only when getApplicationContext returns null.
            Context tempContext = context.getApplicationContext();
            if (tempContext == null) {
                tempContext = context;
            }
            mResources = tempContext.getResources();
            mSettingsMap = settingsMap;
            mPrefs = PreferenceManager.getDefaultSharedPreferences(tempContext);
            mEditor = mPrefs.edit();
        }
    }

    public SharedPreferences getPreferences() {
        return mPrefs;
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        boolean res = defValue;
        // A missing key and a stored value of another type both give defValue, because
        // SharedPreferences throws ClassCastException for the latter.
        if (!TextUtils.isEmpty(key) && mPrefs != null) {
            try {
                res = mPrefs.getBoolean(key, defValue);
            } catch (ClassCastException e) {
                Log.w(TAG, "It is not a boolean setting item");
            }
        }
        return res;
    }

    @Override
    public int getInt(String key, int defValue) {
        int res = defValue;
        if (!TextUtils.isEmpty(key) && mPrefs != null) {
            try {
                res = mPrefs.getInt(key, defValue);
            } catch (ClassCastException e) {
                Log.w(TAG, "It is not a int setting item");
            }
        }
        return res;
    }

    @Override
    public String getString(String key, String defValue) {
        String res = defValue;
        if (!TextUtils.isEmpty(key) && mPrefs != null) {
            try {
                res = mPrefs.getString(key, defValue);
            } catch (ClassCastException e) {
                Log.w(TAG, "It is not a string setting item");
            }
        }
        return res;
    }

    public void masterReset() {
        init(true);
    }

    /**
     * Keys are copied into an array before looping. A resource that cannot be found ends the loop
     * at that key, and which later keys are skipped depends on the HashMap iteration order.
     */
    public void init(boolean isMasterReset) {
        if (mSettingsMap == null || mSettingsMap.isEmpty()) {
            Log.i(TAG, "mSettingsMap is null or empty");
            return;
        }
        try {
            Set<String> keySet = mSettingsMap.keySet();
            String[] keyArray = new String[keySet.size()];
            keySet.toArray(keyArray);
            for (String key : keyArray) {
                if (!TextUtils.isEmpty(key)) {
                    applySetting(key, isMasterReset);
                }
            }
        } catch (SettingsException e) {
            Log.w(TAG, "Apply setting item failed");
        }
        // Runs on the failure path too, so values staged before a failing key are still written,
        // in one asynchronous batch.
        mEditor.apply();
    }

    private void applySetting(String key, boolean isMasterReset) throws SettingsException {
        Integer i = mSettingsMap.get(key);
        if (i == null) {
            return;
        }
        int srid = i.intValue();
        try {
            // The resource type name picks the reader and put method. For example, an id under
            // R.bool goes through getBoolean and putBoolean, and any other type is logged and
            // skipped.
            String type = mResources.getResourceTypeName(srid);
            if ("string".equals(type)) {
                String value = mResources.getString(srid);
                putString(key, value, isMasterReset);
            } else if ("bool".equals(type)) {
                boolean value = mResources.getBoolean(srid);
                putBoolean(key, value, isMasterReset);
            } else if ("integer".equals(type)) {
                int value = mResources.getInteger(srid);
                putInt(key, value, isMasterReset);
            } else {
                Log.i(TAG, "Unknown resource type");
            }
        } catch (Resources.NotFoundException e) {
            throw new SettingsException();
        }
    }

    /**
     * If value is not empty and key does not exist in current Preference or isMasterReset
     * parameter is true, write key and value into Preference.
     * 
     * @param isMasterReset true to overwrite an existing value
     */
    protected void putString(String prefKey, String value, boolean isMasterReset) {
        if (!TextUtils.isEmpty(value)) {
            boolean isContains = mPrefs.contains(prefKey);
            if (!isContains || isMasterReset) {
                // Only stages the change; nothing is persisted until the editor is applied.
                mEditor.putString(prefKey, value);
            }
        }
    }

    /**
     * If key does not exist in current Preference or isMasterReset parameter is true, write key and
     * value into Preference.
     * 
     * @param isMasterReset true to overwrite an existing value
     */
    protected void putInt(String prefKey, int value, boolean isMasterReset) {
        boolean isContains = mPrefs.contains(prefKey);
        if (!isContains || isMasterReset) {
            mEditor.putInt(prefKey, value);
        }
    }

    /**
     * If key does not exist in current Preference or isMasterReset parameter is true, write key and
     * value into Preference.
     * 
     * @param isMasterReset true to overwrite an existing value
     */
    protected void putBoolean(String prefKey, boolean value, boolean isMasterReset) {
        boolean isContains = mPrefs.contains(prefKey);
        if (!isContains || isMasterReset) {
            mEditor.putBoolean(prefKey, value);
        }
    }
}
