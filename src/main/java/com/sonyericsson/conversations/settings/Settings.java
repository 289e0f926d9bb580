/*
 * Provides the process-wide entry point for settings: a lazily created singleton whose concrete
 * class depends on whether the platform supports RRO, plus the key names shared by callers and
 * implementations. getInstance creates and initialises the instance once under the class lock. The
 * static masterReset creates the instance if needed and then asks it to reseed. Implementations
 * supply typed getters and the init and masterReset steps.
 */
package com.sonyericsson.conversations.settings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * This class is used to get settings values. The backing implementation is chosen when the
 * instance is created by getInstance.
 */
public abstract class Settings {
    private static final String CONTENT_URI_CMZ = "content://" +
            "com.sonyericsson.provider.customization/settings";
    private static final String PATH_START_CONTENT = "content://";
    private static final String CMZ_CONTENT_PATH = "content://" +
            "com.sonyericsson.provider.customization/content/" +
            "com.sonyericsson.conversations/";

    /**
     * These strings double as SharedPreferences keys for runtime settings, so renaming one leaves
     * values stored under the old name unread.
     */
    public static final String KEY_SIM_MESSAGES = "pref_key_sim_messages";
    public static final String KEY_MAX_RECIPIENTS = "semc_pref_key_max_recipients";
    public static final String KEY_MMS_VERSION = "semc_pref_key_mms_version";
    public static final String KEY_MMS_AUTO_RETRIEVAL = "pref_key_mms_auto_retrieval";
    public static final String KEY_SMSC_NUMBER = "pref_key_smsc_number";
    public static final String KEY_SMSC_EDITABLE_VALUE = "semc_pref_key_smsc_editable_value";
    public static final String KEY_ENABLE_MMS_SUBJECT = "semc_pref_key_enable_mms_subject";
    public static final String KEY_ENABLE_USE_WHITE_THEME = "semc_pref_key_enable_use_white_theme";
    public static final String KEY_MMS_HTTP_HEADER = "semc_pref_mms_http_header";
    public static final String PREF_KEY_EMERGENCY_ALERTS_ENABLED =
            "semc_pref_key_emergency_alerts_enabled";
    public static final String KEY_EMERGENCY_ALERTS_CATEGORY = "pref_key_category_alerts";
    /**
     * This key, not PREF_KEY_EMERGENCY_ALERTS_ENABLED, is the one ResourceSettings maps to
     * R.bool.enable_emergency_alerts.
     */
    public static final String KEY_EMERGENCY_ALERTS_ENABLED = "emergency_alerts_enabled";
    public static final String KEY_GENERAL_SETTINGS_CATEGORY = "pref_key_category_general_settings";
    public static final String KEY_CELLBROADCAST_ENABLED =
            "semc_pref_key_cellbroadcast_enabled";
    public static final String KEY_TEXT_TEMPLATE = "pref_key_text_template";
    public static final String KEY_MMS_RETRIEVAL_DURING_ROAMING =
            "pref_key_mms_retrieval_during_roaming";
    public static final String KEY_NOTIFICATION_CATEGORY = "pref_key_category_notification";
    public static final String KEY_CT_FEATURE_ENABLED = "semc_pref_key_ct_feature_enabled";
    public static final String KEY_NOTIFICATION_ENABLED = "pref_key_enable_notifications";
    public static final String KEY_NOTIFICATION_SETTINGS = "pref_key_notifications_settings";
    public static final String KEY_NOTIFICATION_RINGTONE = "pref_key_ringtone";
    public static final String KEY_NOTIFICATION_VIBRATE = "pref_key_vibrate";
    public static final String KEY_CHARACTER_CONVERSION = "semc_pref_key_character_conversion";
    public static final String KEY_DELIVERY_REPORT = "pref_key_delivery_reports";
    public static final String KEY_SENDER_NAME_VISIBILITY =
            "semc_pref_key_sender_name_visibility";
    public static final String KEY_MMS_INTERVAL = "semc_pref_mms_interval";
    public static final String KEY_ENABLE_CONVERSATIONS_LINKIFY =
            "semc_pref_key_enable_conversations_linkify";
    public static final String KEY_STRICT_PHONENUMBER_COMPARISON_PREFIX =
            "semc_pref_key_strict_phonenumber_comparison_prefix";
    public static final String KEY_MMS_MAX_TEXT_SIZE = "semc_pref_mms_max_text_size";
    public static final String KEY_ENABLE_MMS_PREVIEW = "semc_pref_key_enable_mms_preview";
    public static final String KEY_ENABLE_SAVE_DRAFT_DIALOG =
            "semc_pref_key_enable_save_draft_dialog";
    public static final String KEY_ENABLE_AUTO_ADD_SUBJECT =
            "semc_pref_key_enable_auto_add_subject";
    public static final String KEY_MIMETYPE_FROM_FILE_EXTENSION =
            "semc_pref_key_mimetype_from_file_extension";
    public static final String KEY_VIDEO_CONTAINER_FORMAT =
            "semc_pref_key_video_container_format";
    public static final String KEY_USE_SC_TIMESTAMP =
            "semc_pref_key_use_sc_timestamp";
    /**
     * Appended to a setting key to form the key of its visibility flag, for example
     * pref_key_vibrate_visibility.
     */
    public static final String KEY_SUFFIX_VISIBILITY = "_visibility";
    public static final String KEY_DISABLE_H264 = "semc_pref_key_disable_h264";
    public static final String KEY_ENABLE_DOODLE = "semc_pref_key_enable_doodle";

    public static final String KEY_MMS_MAX_SIZE = "semc_pref_key_mms_max_size";
    public static final String KEY_SMS_MAX_SEGMENTS = "semc_pref_key_sms_max_segments";
    public static final String KEY_MMS_TRIGGER_RECIPIENTS = "semc_pref_key_mms_trigger_recipients";
    public static final String KEY_MMS_TRIGGER_SMS_SEGMENTS = "semc_pref_key_mms_trigger_sms_segments";
    public static final String KEY_ENABLE_FORCE_MESSAGE_TYPE =
            "semc_pref_key_enable_force_message_type";
    public static final String KEY_DISABLE_MMS = "semc_pref_key_disable_mms";
    public static final String KEY_MMS_TRIGGER_SMS_PDU_BYTES =
            "semc_pref_key_mms_trigger_pdu_bytes";
    public static final String KEY_ENABLE_SLIDESHOW_EDITOR =
            "semc_pref_key_enable_slideshow_editor";
    public static final String KEY_IMAGE_RESOLUTIONS = "semc_pref_key_image_resolution";
    public static final String KEY_ENABLE_ATTACHMENT_INDICATOR =
            "semc_pref_key_enable_attachment_indicator";
    public static final String KEY_SHOW_PARTICIPANTS_IN_MESSAGE_HEADER =
            "semc_pref_key_show_participants_in_message_header";
    public static final String KEY_MMS_MAX_OBJECTS = "semc_pref_key_mms_max_objects";
    public static final String KEY_SMS_ORIGINAL_ADDRESS_PATTERN =
            "semc_pref_key_sms_original_address_pattern";
    public static final String KEY_SMS_ORIGINAL_ADDRESS_REPLACEMENT =
            "semc_pref_key_sms_original_address_replacement";
    public static final String KEY_ENABLE_CITYID = "semc_pref_key_cityid_enabled";

    public static final String KEY_NOTIFICATION_LED_ENABLED = "semc_pref_key_notification_led_enabled";
    public static final String KEY_BUBBLE_ALIGN_REVERSE = "semc_pref_key_bubble_align_reverse";
    public static final String KEY_ENABLE_AUTO_TRIM_LARGE_VIDEO =
            "semc_pref_key_enable_auto_trim_large_video";

    private static final String TAG = "Settings";
    private static final boolean DEBUG = true;

    /**
     * Assigned only in getInstance and the static masterReset, both synchronized on the class.
     */
    static Settings sInstance = null;

    private static final int NO_VERSION = -1;

    protected Context mContext = null;

    /**
     * A null context throws here, which getInstance and the static masterReset guard against. The
     * given context is kept only when it has no application context.
     */
    protected Settings(Context context) {
        mContext = context.getApplicationContext();
        if (mContext == null) {
            mContext = context;
        }
    }

    public abstract boolean getBoolean(String key, boolean defValue);

    public abstract int getInt(String key, int defValue);

    public abstract String getString(String key, String defValue);

    /**
     * Initialize the instance's resource.
     */
    public abstract void init();

    /**
     * Do master reset,update settings which does not exist in current setting and
     * runtime-changeable settings
     */
    public abstract void masterReset();

    /**
     * Get a instance of Settings
     * 
     * @param context
     * @return null if context is null or create instance failed
     */
    public static synchronized Settings getInstance(Context context) {
        // init runs only when the instance is first created here, so later calls return the same
        // object without reseeding.
        if (context == null) {
            Log.i(TAG, "context is null");
            return null;
        }
        if (sInstance == null) {
            sInstance = createInstance(context);
            if (sInstance != null) {
                sInstance.init();
            } else {
                Log.i(TAG, "Create instance failed");
                return null;
            }
        }
        return sInstance;
    }

    /**
     * Do master reset
     * 
     * @param context
     */
    public static synchronized void masterReset(Context context) {
        if (context == null) {
            Log.i(TAG, "context is null");
            return;
        }
        // An instance created here goes straight to masterReset without init. A later getInstance
        // returns it as is, without calling init.
        if (sInstance == null) {
            sInstance = createInstance(context);
        }
        if (sInstance != null) {
            sInstance.masterReset();
        } else {
            Log.w(TAG, "Can not do master reset for sInstance is null");
        }
    }

    /**
     * Check whether cmz provider is available by checking whether package manager can resolve cmz
     * provider
     * 
     * @param context
     * @return true when package manager can resolve cmz provider
     */
    public synchronized static boolean isCmzProviderAvailable(Context context) {
        // Returns false when the context or its PackageManager is null. Otherwise it returns true
        // exactly when the customization authority resolves to a provider.
        boolean res = false;
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                if (null != pm.resolveContentProvider(
                        "com.sonyericsson.provider.customization", 0)) {
                    res = true;
                } else {
                    res = false;
                }
            }
        }
        return res;
    }

    /**
     * Get whether current platform is supporting RRO.
     * 
     * @return true if overlay target field exists in package info
     */
    public synchronized static boolean isRroAvailable() {
        // Detection uses reflection on PackageInfo: the presence of the overlayTarget field counts
        // as RRO support, and any Throwable, including NoSuchFieldException, gives false.
        boolean res = false;
        try {
            PackageInfo.class.getDeclaredField("overlayTarget");
            res = true;
        } catch (Throwable t) {
            Log.i(TAG, "overlayTarget field is nonexistent.");
        }
        return res;
    }

    /**
     * Picks ResourceSettings when RRO is detected and ProviderSettings otherwise, so the result is
     * never null. isCmzProviderAvailable plays no part in this choice.
     */
    private static Settings createInstance(Context context) {
        // Use the customization provider unless RRO is supported
        Settings instance;
        boolean isProviderAvailable = true;
        if (isRroAvailable()) {
            isProviderAvailable = false;
        }
        if (isProviderAvailable) {
            Log.i(TAG, "Use cmz provider for settings");
            instance = new ProviderSettings(context);
        } else {
            Log.i(TAG, "Use RRO for settings");
            instance = new ResourceSettings(context);
        }
        return instance;
    }
}
