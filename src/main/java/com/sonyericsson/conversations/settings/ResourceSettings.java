/*
 * Serves settings whose defaults come from app resources, kept in two tables: fixed values
 * answered by a SimpleSettingsManager built on the app resources, and changeable values seeded
 * into the default SharedPreferences by a RuntimeSettingsManagerEx. Each getter checks the fixed
 * table first, then the changeable one, and otherwise returns the caller's default. init and
 * masterReset both seed the changeable values. init keeps values already stored, while masterReset
 * overwrites them. The ringtone entry is handled on its own: its resource value is converted on a
 * background thread before it is stored.
 */
package com.sonyericsson.conversations.settings;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.notifications.NotificationUtil;

import java.util.HashMap;

class ResourceSettings extends Settings {

    private static final String TAG = "ResourceSettings";

    /**
     * Runtime manager that diverts only the ringtone key. Every other string key still goes
     * through the base putString and the shared editor.
     */
    private class RuntimeSettingsManagerEx extends RuntimeSettingsManager {

        public RuntimeSettingsManagerEx(Context context, HashMap<String, Integer> settingsMap) {
            super(context, settingsMap);
        }

        /**
         * Stages one string and applies it straight away. This runs on its own thread, so init's
         * batched apply may already have run before the value is staged, and without this apply
         * the edit would wait for some later apply. The value is written only when the key is
         * absent or on master reset, and unlike the base putString it does not skip an empty
         * string.
         */
        private void putStringThenCommit(String prefKey, String value, boolean isMasterReset) {
            boolean isContains = mPrefs.contains(prefKey);
            if (!isContains || isMasterReset) {
                mEditor.putString(prefKey, value);
                mEditor.apply();
            }
        }

        @Override
        protected void putString(final String prefKey, final String value, final boolean isMasterReset) {
            // Keys other than the ringtone keep the base behaviour: they are staged on the shared
            // editor and written by init's single apply.
            if (!KEY_NOTIFICATION_RINGTONE.equals(prefKey)) {
                super.putString(prefKey, value, isMasterReset);
                return;
            }
            // Resolving the ringtone path may be slow, so it is done off the calling thread
            new Thread() {
                @Override
                public void run() {
                    // The system default notification URI is stored unchanged. Any other value is
                    // converted by NotificationUtil, and the raw resource value is kept when the
                    // conversion yields null or an empty string.
                    String ringtone = value;
                    if (!android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString().equals(value)) {
                        String internalValue = NotificationUtil.convertNotificationPathToInternalUri(
                                ResourceSettings.this.mContext, value);
                        if (!TextUtils.isEmpty(internalValue)) {
                            ringtone = internalValue;
                        }
                    }
                    // isMasterReset is captured from the outer call, so a master reset still
                    // replaces an existing ringtone even though the write happens later on this
                    // thread.
                    putStringThenCommit(KEY_NOTIFICATION_RINGTONE, ringtone, isMasterReset);

                }
            }.start();
        }
    }

    /**
     * Both managers are built in the constructor and used by every getter. The runtime one backs
     * values stored in preferences, and the simple one backs values fixed in resources.
     */
    private RuntimeSettingsManager mRuntimeManager = null;
    private SimpleSettingsManager mSimpleManager = null;

    /**
     * Map preference keys to resource ids. A key in SIMPLE_SETTINGS is answered by the simple
     * manager, and a key in RUNTIME_SETTINGS is first copied into preferences by init and then
     * read from there.
     */
    private static final HashMap<String, Integer> SIMPLE_SETTINGS = new HashMap<String, Integer>();
    private static final HashMap<String, Integer> RUNTIME_SETTINGS = new HashMap<String, Integer>();

    static {
        // It can be changed during runtime
        RUNTIME_SETTINGS.put(KEY_DELIVERY_REPORT, R.bool.delivery_report);
        RUNTIME_SETTINGS.put(KEY_MMS_AUTO_RETRIEVAL, R.bool.mms_auto_retrieval);
        RUNTIME_SETTINGS.put(KEY_MMS_RETRIEVAL_DURING_ROAMING,
                R.bool.mms_retrieval_during_roaming);
        // The ringtone is the only string resource in the runtime table, and it is the only key
        // RuntimeSettingsManagerEx intercepts.
        RUNTIME_SETTINGS.put(KEY_NOTIFICATION_RINGTONE,
                R.string.notification_ringtone);
        RUNTIME_SETTINGS.put(KEY_NOTIFICATION_VIBRATE,
                R.bool.notification_vibration);
        RUNTIME_SETTINGS.put(KEY_CHARACTER_CONVERSION,
                R.bool.character_conversion);
        RUNTIME_SETTINGS.put(KEY_CELLBROADCAST_ENABLED,
                R.bool.cellbroadcast_enabled);
        RUNTIME_SETTINGS.put(KEY_NOTIFICATION_ENABLED,
                R.bool.notification_enabled);
        RUNTIME_SETTINGS.put(KEY_NOTIFICATION_LED_ENABLED,
                R.bool.notification_led_enabled);

        // Type of this setting is string,int,boolean
        // It can't be changed at runtime
        SIMPLE_SETTINGS
                .put(KEY_DELIVERY_REPORT + KEY_SUFFIX_VISIBILITY,
                        R.bool.delivery_report_visibility);
        // Visibility entries reuse a runtime key plus KEY_SUFFIX_VISIBILITY. For example,
        // pref_key_delivery_reports becomes pref_key_delivery_reports_visibility, so each runtime
        // setting has a fixed companion flag in this table.
        SIMPLE_SETTINGS
                .put(KEY_MMS_AUTO_RETRIEVAL + KEY_SUFFIX_VISIBILITY,
                        R.bool.mms_auto_retrieval_visibility);
        SIMPLE_SETTINGS
                .put(KEY_MMS_RETRIEVAL_DURING_ROAMING + KEY_SUFFIX_VISIBILITY,
                        R.bool.mms_retrieval_during_roaming_visibility);
        SIMPLE_SETTINGS
                .put(KEY_NOTIFICATION_RINGTONE + KEY_SUFFIX_VISIBILITY,
                        R.bool.notification_ringtone_visibility);
        SIMPLE_SETTINGS
                .put(KEY_NOTIFICATION_VIBRATE + KEY_SUFFIX_VISIBILITY,
                        R.bool.notification_vibration_visibility);
        SIMPLE_SETTINGS
                .put(KEY_CHARACTER_CONVERSION + KEY_SUFFIX_VISIBILITY,
                        R.bool.character_conversion_visibility);
        SIMPLE_SETTINGS
                .put(KEY_CELLBROADCAST_ENABLED + KEY_SUFFIX_VISIBILITY,
                        R.bool.cellbroadcast_enabled_visibility);
        SIMPLE_SETTINGS
                .put(KEY_NOTIFICATION_ENABLED + KEY_SUFFIX_VISIBILITY,
                        R.bool.notification_enabled_visibility);
        SIMPLE_SETTINGS
                .put(KEY_NOTIFICATION_LED_ENABLED + KEY_SUFFIX_VISIBILITY,
                        R.bool.notification_led_enabled_visibility);

        // The remaining entries are limits and feature switches. Each resource id names a bool,
        // integer or string resource, and a caller must use the matching getter.
        SIMPLE_SETTINGS.put(KEY_MMS_INTERVAL,
                R.string.mms_interval);
        SIMPLE_SETTINGS.put(KEY_ENABLE_CONVERSATIONS_LINKIFY,
                R.bool.three_digit_number_linkify);
        SIMPLE_SETTINGS.put(KEY_MMS_MAX_TEXT_SIZE,
                R.integer.mms_max_text_size);
        SIMPLE_SETTINGS.put(KEY_ENABLE_MMS_PREVIEW,
                R.bool.enable_mms_preview);
        SIMPLE_SETTINGS.put(KEY_ENABLE_SAVE_DRAFT_DIALOG,
                R.bool.enable_save_draft_dialog);
        SIMPLE_SETTINGS.put(KEY_MIMETYPE_FROM_FILE_EXTENSION,
                R.bool.mimetype_from_file_extension);
        SIMPLE_SETTINGS.put(KEY_VIDEO_CONTAINER_FORMAT,
                R.string.mms_video_container_format);
        SIMPLE_SETTINGS.put(KEY_MMS_HTTP_HEADER,
                R.string.mms_http_header);
        SIMPLE_SETTINGS.put(KEY_USE_SC_TIMESTAMP,
                R.bool.use_sc_timestamp);
        SIMPLE_SETTINGS.put(KEY_STRICT_PHONENUMBER_COMPARISON_PREFIX,
                R.string.strict_phonenumber_comparison_prefix);
        SIMPLE_SETTINGS.put(KEY_MAX_RECIPIENTS,
                R.integer.max_recipients);
        SIMPLE_SETTINGS.put(KEY_MMS_MAX_SIZE,
                R.integer.mms_max_size);
        SIMPLE_SETTINGS.put(KEY_SMS_MAX_SEGMENTS,
                R.integer.sms_max_segments);
        SIMPLE_SETTINGS.put(KEY_MMS_TRIGGER_RECIPIENTS,
                R.integer.mms_trigger_recipients);
        SIMPLE_SETTINGS.put(KEY_MMS_TRIGGER_SMS_SEGMENTS,
                R.integer.mms_trigger_sms_segments);
        SIMPLE_SETTINGS.put(KEY_ENABLE_FORCE_MESSAGE_TYPE,
                R.bool.enable_force_message_type);
        SIMPLE_SETTINGS.put(KEY_DISABLE_MMS,
                R.bool.disable_mms);
        SIMPLE_SETTINGS.put(KEY_MMS_TRIGGER_SMS_PDU_BYTES,
                R.integer.mms_trigger_pdu_bytes);
        SIMPLE_SETTINGS.put(KEY_ENABLE_SLIDESHOW_EDITOR,
                R.bool.enable_slideshow_editor);
        SIMPLE_SETTINGS.put(KEY_ENABLE_MMS_SUBJECT,
                R.bool.enable_mms_subject);
        SIMPLE_SETTINGS.put(KEY_IMAGE_RESOLUTIONS,
                R.string.mms_image_resolution);
        SIMPLE_SETTINGS.put(KEY_MMS_VERSION,
                R.integer.mms_version);
        SIMPLE_SETTINGS.put(KEY_ENABLE_ATTACHMENT_INDICATOR,
                R.bool.enable_attachment_indicator);
        SIMPLE_SETTINGS.put(KEY_SHOW_PARTICIPANTS_IN_MESSAGE_HEADER,
                R.bool.show_participants_in_message_header);
        SIMPLE_SETTINGS.put(KEY_MMS_MAX_OBJECTS,
                R.integer.mms_max_objects);
        SIMPLE_SETTINGS.put(KEY_ENABLE_USE_WHITE_THEME,
                R.bool.enable_use_white_theme);
        SIMPLE_SETTINGS.put(KEY_DISABLE_H264,
                R.bool.disable_h264);
        SIMPLE_SETTINGS.put(KEY_ENABLE_DOODLE,
                R.bool.enable_doodle);
        SIMPLE_SETTINGS.put(KEY_SENDER_NAME_VISIBILITY,
                R.bool.show_sender_name);
        SIMPLE_SETTINGS.put(KEY_CT_FEATURE_ENABLED,
                R.bool.check_recipient_validity);
        SIMPLE_SETTINGS.put(KEY_SMS_ORIGINAL_ADDRESS_PATTERN,
                R.string.sms_original_address_pattern);
        SIMPLE_SETTINGS.put(KEY_SMS_ORIGINAL_ADDRESS_REPLACEMENT,
                R.string.sms_original_address_replacement);
        SIMPLE_SETTINGS.put(KEY_SMSC_EDITABLE_VALUE,
                R.integer.smsc_editable_value);
        SIMPLE_SETTINGS.put(KEY_BUBBLE_ALIGN_REVERSE,
                R.bool.enable_save_draft_dialog);
        SIMPLE_SETTINGS.put(KEY_ENABLE_AUTO_TRIM_LARGE_VIDEO,
                R.bool.enable_save_draft_dialog);
        SIMPLE_SETTINGS.put(KEY_ENABLE_CITYID,
                R.bool.enable_save_draft_dialog);
        SIMPLE_SETTINGS
                .put(KEY_ENABLE_AUTO_ADD_SUBJECT,
                        R.bool.enable_auto_add_subject);
        SIMPLE_SETTINGS
                .put(KEY_EMERGENCY_ALERTS_ENABLED,
                        R.bool.enable_emergency_alerts);
    }

    /**
     * mContext is already set by the Settings constructor, to the application context when one
     * exists, so both managers must be built after super.
     */
    protected ResourceSettings(Context context) {
        super(context);
        mSimpleManager = new SimpleSettingsManager(mContext.getResources(), SIMPLE_SETTINGS);
        mRuntimeManager = new RuntimeSettingsManagerEx(mContext, RUNTIME_SETTINGS);
    }

    /**
     * Seeding is delegated entirely to the runtime manager; only the isMasterReset flag differs
     * between init and masterReset.
     */
    protected void init(Context context, boolean isMasterReset) {
        mRuntimeManager.init(isMasterReset);
    }

    @Override
    public void init() {
        // Fills in only the runtime keys that are not yet stored, leaving any value already in
        // preferences as it is.
        init(mContext, false);
    }

    @Override
    public void masterReset() {
        // Overwrites every runtime key with its resource value. For example, the delivery reports
        // preference returns to R.bool.delivery_report even after it has been changed.
        init(mContext, true);
    }

    /**
     * The simple table wins when a key appears in both tables. A null or empty key, or a key in
     * neither table, returns defValue unchanged and only writes an info log.
     */
    @Override
    public boolean getBoolean(String key, boolean defValue) {
        boolean res = defValue;
        if (!TextUtils.isEmpty(key)) {
            if (mSimpleManager.containKey(key)) {
                res = mSimpleManager.getBoolean(key, defValue);
            } else if (mRuntimeManager.containKey(key)) {
                res = mRuntimeManager.getBoolean(key, defValue);
            } else {
                Log.i(TAG, "No such a setting key : " + key);
            }
        } else {
            Log.i(TAG, "The key is empty");
        }
        return res;
    }

    /**
     * Same lookup order and fallbacks as getBoolean. For a runtime key whose stored value is of
     * another type, the runtime manager returns defValue instead of throwing.
     */
    @Override
    public int getInt(String key, int defValue) {
        int res = defValue;
        if (!TextUtils.isEmpty(key)) {
            if (mSimpleManager.containKey(key)) {
                res = mSimpleManager.getInt(key, defValue);
            } else if (mRuntimeManager.containKey(key)) {
                res = mRuntimeManager.getInt(key, defValue);
            } else {
                Log.i(TAG, "No such a setting key : " + key);
            }
        } else {
            Log.i(TAG, "The key is empty");
        }
        return res;
    }

    /**
     * Same lookup as getBoolean. Right after the first init, the ringtone key may still be
     * missing, because its write runs on a background thread, and then defValue is returned.
     */
    @Override
    public String getString(String key, String defValue) {
        String res = defValue;
        if (!TextUtils.isEmpty(key)) {
            if (mSimpleManager.containKey(key)) {
                res = mSimpleManager.getString(key, defValue);
            } else if (mRuntimeManager.containKey(key)) {
                res = mRuntimeManager.getString(key, defValue);
            } else {
                Log.i(TAG, "No such a setting key : " + key);
            }
        } else {
            Log.i(TAG, "The key is empty");
        }
        return res;
    }
}
