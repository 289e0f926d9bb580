/*
 * String keys for messaging settings in shared preferences; the class holds no state or logic,
 * only constants that code reading and writing a setting must both use.
 */
package com.android.mms;

public class Preferences {
    /*
     * Shared Preferences keys
     */
    public static final String SMSC_NUMBER = "pref_key_smsc_number";
    public static final String CREATION_MODE = "pref_key_mms_creation_mode";
    /**
     * This key string is shared with MMS_DELIVERY_REPORT_MODE and DELIVERY_REPORT_MODE, so all
     * three constants read and write one stored value; changing any one of these strings makes it
     * address a separate entry.
     */
    public static final String SMS_DELIVERY_REPORT_MODE = "pref_key_delivery_reports";
    public static final String MMS_DELIVERY_REPORT_MODE = "pref_key_delivery_reports";
    public static final String SIM_MESSAGES = "pref_key_sim_messages";
    public static final String READ_REPORT_MODE = "pref_key_mms_read_reports";
    public static final String EXPIRY_TIME = "pref_key_mms_expiry";
    public static final String PRIORITY = "pref_key_mms_priority";
    public static final String COMPRESS_IMAGE_MODE = "pref_key_mms_compress_images";
    public static final String NOTIFICATION_SETTINGS = "pref_key_notifications_settings";
    public static final String NOTIFICATION_ENABLED = "pref_key_enable_notifications";
    public static final String NOTIFICATION_VIBRATE = "pref_key_vibrate";
    public static final String NOTIFICATION_SOUND = "pref_key_sound";
    public static final String NOTIFICATION_RINGTONE = "pref_key_ringtone";
    public static final String AUTO_RETRIEVAL = "pref_key_mms_auto_retrieval";
    public static final String RETRIEVAL_DURING_ROAMING = "pref_key_mms_retrieval_during_roaming";
    public static final String RESUBMISSION_MODE = "pref_key_mms_resubmission_mode";
    public static final String DELIVERY_REPORT_MODE = "pref_key_delivery_reports";
    public static final String TEXT_TEMPLATE = "pref_key_text_template";
}
