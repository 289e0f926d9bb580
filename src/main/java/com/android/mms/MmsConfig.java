/*
 * Central source of messaging configuration, built from three layers. Device-wide values are read
 * once from app resources in init(). Per-subscription carrier values are loaded by a background
 * thread into a map keyed by subscription id. User preferences are read on each call. init() must
 * run first, because many static getters read through the SettingsManager it stores; it also
 * starts the carrier load, so the map may still be empty right after init and getters then fall
 * back to built-in defaults. Getters that span subscriptions take the smallest limit or any
 * enabled flag, and the ForTest fields, -1 when unset, win over loaded values.
 */
package com.android.mms;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.notifications.NotificationUtil;
import com.sonyericsson.conversations.settings.SettingsManager;
import com.sonyericsson.conversations.util.SubscriptionUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.util.MediaUtil;
import com.velnenor.multiuser.MultiUserUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This class is used to get configuration specific to a particular subId.
 */
public final class MmsConfig {

    /**
     * Gates the diagnostic logging throughout; the carrier load failure near the end of the loader
     * is logged regardless of it.
     */
    public static final boolean DEBUG = LogUtil.DEBUG_LOG;

    /**
     * -1 until init() runs, then 1 when the current user is the owner and resources do not disable
     * MMS, otherwise 0; getMmsEnabled() treats only 1 as enabled.
     */
    private static int sMmsEnabled = -1;
    /**
     * Replaced unconditionally by init(), so this initializer only holds before it runs.
     */
    private static int sMmsVersion = 0x12;
    /**
     * Both limits hold only until init() overwrites them from integer resources.
     */
    private static int sMaxNbrMmsObjects = 1;
    private static int sMaxSmsSegments = 20;
    private static boolean sMmsSubjectEnabled = true;
    public static String sUaProfUrl = null;
    private static boolean sUseSCTimestamp = false;
    private static boolean sShowParticipantsInMessageHeader = true;
    private static boolean sIsMimeTypeFromFileExtension = false;
    private static boolean sMMSPreviewEnabled = false;
    /**
     * Fallbacks used by the combining getters when no carrier config is available; none of them is
     * reassigned in this class.
     */
    private static boolean sDeliveryReportEnabledByDefault = true;
    private static boolean sMmsReadReportEnabledByDefault = false;
    private static boolean sGroupMmsEnabledByDefault = false;
    private static boolean sComposerAttachmentPreviewEnabled = false;
    private static boolean sConversationsLinkifyEnabled = false;
    private static String sStrictPhonenumberComparisonPrefix = null;
    private static int sSmscEditableValue = 1;
    private static boolean sDefaultParseContentDisposition = true;
    /**
     * Has no initializer, so it stays 0 until init() reads the stacked messages delay resource.
     */
    private static int sStackedMessagesDelayMillis;
    private static String sResolution = null;

    /**
     * Never assigned elsewhere in this class, so getHttpSocketTimeout() always returns this
     * initializer.
     */
    private static int sHttpSocketTimeout = 0xea60;

    /**
     * Test overrides: -1, or null for the resolution, means not set. Getters test them
     * differently: most accept any value other than -1, while the SMS segment, trigger recipient,
     * trigger SMS and PDU byte overrides take effect only when positive.
     */
    private static int sMmsEnabledForTest = -1;
    private static int sMaxSmsSegmentsForTest = -1;
    private static int sMmsTriggerRecipientForTest = -1;
    private static int sMmsTriggerSmsForTest = -1;
    private static int sMmsTriggerSmsPduBytesForTest = -1;
    private static int sMaxMessageSizeForTest = -1;
    private static int sEncodingChangedNotifEnabledForTest = -1;
    private static int sGroupConversationEnabledForTest = -1;
    private static int sUseSCTimestampForTest = -1;
    private static String sResolutionForTest = null;
    private static int sEnableForceMessageTypeForTest = -1;
    private static int sConversationsLinkifyEnabledForTest = -1;

    /**
     * Static despite its prefix; set from the video container format resource in init().
     */
    private static String mVideoContainerFormat = null;

    /**
     * Stored by init() and null before that. isMmsConfigInited() checks it, and the getters that
     * dereference sSettings throw a NullPointerException if called while it is still null.
     */
    private static SettingsManager sSettings = null;

    /**
     * Guards sSubIdToMmsConfigMap: the loader thread holds the write lock for its whole pass, so
     * get() blocks until a running load has finished filling the map.
     */
    private static final ReentrantReadWriteLock READ_WRITE_LOCK =
            new ReentrantReadWriteLock();

    private static final Lock READ_LOCK = READ_WRITE_LOCK.readLock();

    private static final Lock WRITE_LOCK = READ_WRITE_LOCK.writeLock();

    /**
     * Filled only by the loader thread; a subscription whose carrier values came back empty gets
     * no entry, so get() returns null for it.
     */
    @SuppressLint("UseSparseArrays")
    private static final Map<Integer, MmsConfig> sSubIdToMmsConfigMap =
            new HashMap<Integer, MmsConfig>();

    /**
     * Initializes static variables.
     */
    public static synchronized void init(Context context) {
        SettingsManager s = SettingsManager.getInstance(context);
        if (DEBUG) {
            LogUtil.v("MmsConfig.init()");
        }
        // sSettings must be set before the resource reads below, which all go through it.
        sSettings = s;
        // Provisional value; the disable_mms resource checked at the end can still force it to 0.
        sMmsEnabled = MultiUserUtils.isUserOwner() ? 1 : 0;

        // Starts a background thread and returns at once, so the carrier map fills concurrently
        // with the rest of init() and with later callers.
        loadMmsCarrierConfigValuesAsync();

        // The user-agent profile URL comes from a framework string looked up by name in the
        // android package. getIdentifier returns 0 when no such resource exists, and then
        // sUaProfUrl keeps its previous value. When it is found, the string is formatted with
        // Build.MODEL as its argument.
        int rid =
                Resources.getSystem().getIdentifier(
                        "config_useragentprofile_url", "string", "android");
        if (rid != 0) {
            sUaProfUrl = context.getResources().getString(rid, Build.MODEL);
        }
        sMmsSubjectEnabled =
                sSettings.mResources.getBoolean(R.bool.enable_mms_subject);
        sMaxNbrMmsObjects =
                sSettings.mResources.getInteger(R.integer.mms_max_objects);
        sMaxSmsSegments =
                sSettings.mResources.getInteger(R.integer.sms_max_segments);
        sResolution =
                sSettings.mResources.getString(R.string.mms_image_resolution);
        mVideoContainerFormat =
                sSettings.mResources.getString(R.string.mms_video_container_format);
        sUseSCTimestamp =
                sSettings.mResources.getBoolean(R.bool.use_sc_timestamp);
        sShowParticipantsInMessageHeader =
                sSettings.mResources.getBoolean(R.bool.show_participants_in_message_header);
        sIsMimeTypeFromFileExtension =
                sSettings.mResources.getBoolean(R.bool.mimetype_from_file_extension);
        sMMSPreviewEnabled =
                sSettings.mResources.getBoolean(R.bool.enable_mms_preview);
        sComposerAttachmentPreviewEnabled =
                sSettings.mResources.getBoolean(R.bool.enable_composer_attachment_preview);
        sConversationsLinkifyEnabled =
                sSettings.mResources.getBoolean(R.bool.three_digit_number_linkify);
        sStrictPhonenumberComparisonPrefix =
                sSettings.mResources.getString(R.string.strict_phonenumber_comparison_prefix);
        sSmscEditableValue =
                sSettings.mResources.getInteger(R.integer.smsc_editable_value);
        sStackedMessagesDelayMillis =
                sSettings.mResources.getInteger(R.integer.stacked_messages_delay);

        if (DEBUG) {
            LogUtil.d("Image resolution:'" + sResolution + "'");
        }

        // Applied after the owner check so the resource flag wins: an owner on a build with
        // disable_mms set still ends with 0.
        if (s.mResources.getBoolean(R.bool.disable_mms)) {
            sMmsEnabled = 0;
        }
        // Overwrites the field initializer on every init() call.
        sMmsVersion = 0x10;
    }

    /**
     * Returns the carrier config for subId, or null when none was loaded, including when the
     * loader has not reached it yet. Taking the read lock makes this wait while a load holds the
     * write lock.
     */
    public static MmsConfig get(int subId) {
        try {
            READ_LOCK.lock();
            return sSubIdToMmsConfigMap.get(subId);
        } finally {
            READ_LOCK.unlock();
        }
    }

    public static int getSmscEditableValue() {
        return sSmscEditableValue;
    }

    /**
     * An override of 0 or below is ignored: -1 or 0 yields the resource value, while 5 yields 5.
     */
    public static int getMaxSmsSegments() {
        return sMaxSmsSegmentsForTest <= 0 ? sMaxSmsSegments : sMaxSmsSegmentsForTest;
    }

    /**
     * Any override other than -1 decides alone, and values other than 1, such as 0 or 2, mean
     * disabled.
     */
    public static boolean getMmsEnabled() {
        if (sMmsEnabledForTest != -1) {
            return sMmsEnabledForTest == 1;
        }
        return sMmsEnabled == 1;
    }

    /**
     * Needs both the resource flag and MMS itself, so a test override that turns MMS off also
     * turns subjects off.
     */
    public static boolean getMmsSubjectEnabled() {
        return sMmsSubjectEnabled && getMmsEnabled();
    }

    /**
     * Unlike getMmsEnabled(), any override other than -1 and 0 counts as enabled.
     */
    public static boolean getConversationsLinkifyEnabled() {
        if (sConversationsLinkifyEnabledForTest != -1) {
            return sConversationsLinkifyEnabledForTest != 0;
        }
        return sConversationsLinkifyEnabled;
    }

    /**
     * Subscription id the carrier values were loaded for; also used as this config's map key.
     */
    private final int mSubId;
    /**
     * Carrier values from the loader, read with per-key defaults by the instance helpers below.
     */
    public final Bundle mValues;

    // Instances are created only by the carrier config loader
    private MmsConfig(int subId, Bundle values) {
        mSubId = subId;
        mValues = values;
    }

    /**
     * Per-carrier limit, 307200 when the bundle has no maxMessageSize entry.
     */
    private int getMaxMessageSizeInternal() {
        return mValues.getInt("maxMessageSize",
                307200);
    }

    /**
     * Per-carrier limit, 50 when the bundle has no recipientLimit entry.
     */
    private int getMaxRecipientsInternal() {
        return mValues.getInt("recipientLimit",
                50);
    }

    /**
     * Static, so it depends on no single config: it takes the combined getMaxMessageSize() result
     * and subtracts 12048, for example 307200 - 12048 = 295152.
     */
    private static int getMaxMessageSizeWithOverheadInternal() {
        return getMaxMessageSize() - 12048;
    }

    /**
     * Raw resource value; the overload taking a boolean can add one to it.
     */
    public static int getMaxNbrMmsObjects() {
        return sMaxNbrMmsObjects;
    }

    /**
     * Null unless init() found the framework profile URL resource.
     */
    public static String geDefaultUaProfUrl() {
        return sUaProfUrl;
    }

    /**
     * Resolution name handed to MediaUtil: the test override first, then the resource read by
     * init(), then "XGA" while init() has not set it.
     */
    private static String getImageResolution() {
        if (sResolutionForTest != null) {
            return sResolutionForTest;
        } else {
            if (sResolution != null) {
                return sResolution;
            } else {
                return "XGA";
            }
        }
    }

    /**
     * Height and width both derive from the same resolution name, so one override changes the two
     * together.
     */
    public static int getMaxImageHeight() {
        return MediaUtil.getResolutionHeight(getImageResolution());
    }

    public static int getMaxImageWidth() {
        return MediaUtil.getResolutionWidth(getImageResolution());
    }

    /**
     * Null until init() reads the container format resource.
     */
    public static String getVideoContainerFormat() {
        return mVideoContainerFormat;
    }

    public static int getHttpSocketTimeout() {
        return sHttpSocketTimeout;
    }

    /**
     * Any override other than -1 decides; every value except 0 forces true.
     */
    public static boolean getUseSCTimestamp() {
        if (sUseSCTimestampForTest != -1) {
            return sUseSCTimestampForTest != 0;
        }
        return sUseSCTimestamp;
    }

    public static boolean showParticipantsInMessageHeader() {
        return sShowParticipantsInMessageHeader;
    }
    public static boolean getIsMimeTypeFromFileExtension() {
        return sIsMimeTypeFromFileExtension;
    }

    public static String getStrictPhonenumberComparisonPrefix() {
        return sStrictPhonenumberComparisonPrefix;
    }

    public static boolean isMMSPreviewEnabled() {
        return sMMSPreviewEnabled;
    }

    public static boolean isComposerAttachmentPreviewEnabled() {
        return sComposerAttachmentPreviewEnabled;
    }

    /**
     * True once init() has stored the SettingsManager; callers can check this before the getters
     * that read through sSettings.
     */
    public static boolean isMmsConfigInited() {
        return sSettings != null;
    }

    /**
     * These flags are read from resources on every call instead of being cached by init(), but
     * they still need sSettings to be set.
     */
    public static boolean getH264Disabled() {
        return sSettings.mResources.getBoolean(R.bool.disable_h264);
    }

    public static boolean isDoodleEnabled() {
        return sSettings.mResources.getBoolean(R.bool.enable_doodle);
    }

    public static boolean isSlideshowEditorEnabled() {
        return sSettings.mResources.getBoolean(R.bool.enable_slideshow_editor);
    }

    public static boolean isSaveDraftDialogEnabled() {
        return sSettings.mResources.getBoolean(R.bool.enable_save_draft_dialog);
    }

    public static boolean isSenderNameVisible() {
        return sSettings.mResources.getBoolean(R.bool.show_sender_name);
    }

    /**
     * Pattern and replacement strings for rewriting an SMS originating address, both read from
     * resources on each call.
     */
    public static String getSmsOAPattern() {
        return sSettings.mResources.getString(R.string.sms_original_address_pattern);
    }

    public static String getSmsOAReplacement() {
        return sSettings.mResources.getString(R.string.sms_original_address_replacement);
    }

    /**
     * The carrier default is true when the bundle enables either MMS or SMS delivery reports, with
     * a missing key counting as false. A stored pref_key_delivery_reports preference overrides
     * that default, so the carrier value matters only until the user sets it.
     */
    private boolean isDeliveryReportEnabledInternal() {
        boolean displaySetting = mValues.getBoolean(
                "enableMMSDeliveryReports") ||
                mValues.getBoolean(
                        "enableSMSDeliveryReports");
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(
                        ConversationsApp.getAppContext());

        boolean isReportEnabled = prefs.getBoolean(
                "pref_key_delivery_reports",
                displaySetting);
        return isReportEnabled;
    }

    /**
     * Same scheme with one carrier key: enableMMSReadReports supplies the default, and a stored
     * pref_key_mms_read_reports preference wins.
     */
    private boolean isMmsReadReportEnabledInternal() {
        boolean displaySetting = mValues.getBoolean(
                "enableMMSReadReports");
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(
                        ConversationsApp.getAppContext());

        boolean isReportEnabled = prefs.getBoolean(
                "pref_key_mms_read_reports",
                displaySetting);
        return isReportEnabled;
    }

    /**
     * Only an override of exactly 1 forces true; any other set value forces false.
     */
    public static boolean isEnableForceMessageType() {
        if (sEnableForceMessageTypeForTest != -1) {
            return sEnableForceMessageTypeForTest == 1;
        }
        return sSettings.mResources.getBoolean(R.bool.enable_force_message_type);
    }

    /**
     * Positive overrides win; otherwise the resource value is read on each call.
     */
    public static int getMmsTriggerRecipients() {
        if (sMmsTriggerRecipientForTest > 0) {
            return sMmsTriggerRecipientForTest;
        }
        return sSettings.mResources.getInteger(R.integer.mms_trigger_recipients);
    }

    /**
     * The carrier default falls back to sGroupMmsEnabledByDefault when enableGroupMms is absent,
     * and the user preference can override it. The result is still false whenever getMmsEnabled()
     * is false.
     */
    private boolean getGroupMmsEnabledInternal() {
        boolean displaySetting = mValues.getBoolean(
                "enableGroupMms",
                sGroupMmsEnabledByDefault);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                ConversationsApp.getAppContext());
        return getMmsEnabled() && prefs.getBoolean("pref_key_mms_group_conversation",
                displaySetting);
    }

    /**
     * A carrier value of -1 is treated like a missing key and mapped to 20; any other value,
     * including 0, is returned as it is.
     */
    private int getMmsTriggerSmsSegmentsInternal() {
        final int segments = mValues.getInt(
                "smsToMmsTextThreshold",
                20);
        if (segments == -1) {
            return 20;
        }
        return segments;
    }

    /**
     * Positive overrides win; otherwise the PDU byte threshold comes from resources on each call.
     */
    public static int getMmsTriggerSmsPduBytes() {
        if (sMmsTriggerSmsPduBytesForTest > 0) {
            return sMmsTriggerSmsPduBytesForTest;
        }
        return sSettings.mResources.getInteger(R.integer.mms_trigger_pdu_bytes);
    }

    /**
     * Delegates to SettingsManager, so it also requires init() to have run.
     */
    public static boolean isCharacterConversionEnabled() {
        return sSettings.isCharacterConversionEnabled();
    }

    /**
     * Only an override of 1 forces true; other set values force false.
     */
    public static boolean isEncodingChangedNotificationEnabled() {
        if (sEncodingChangedNotifEnabledForTest != -1) {
            return sEncodingChangedNotifEnabledForTest == 1;
        }
        return sSettings.mResources.getBoolean(R.bool.show_encoding_changed_notification);
    }

    public static int getMmsVersion() {
        return sMmsVersion;
    }

    /**
     * Reads the ringtone preference, defaulting to the resource sound id. A non-empty value that
     * NotificationUtil reports as not yet indexed is converted to an internal Uri. An empty value
     * or an indexed one is returned unchanged.
     */
    public static String getTranslatedNotificationSound(Context context) {
        SettingsManager sm = sSettings;

        String defaultSoundId =
                sm.mResources.getString(R.string.notification_ringtone);
        String soundPath = sm.mPreferences
                .getString("pref_key_ringtone",
                        defaultSoundId);
        if (!TextUtils.isEmpty(soundPath) && !NotificationUtil.notificationHasBeenIndexed(
                soundPath)) {
            // Convert the path to an internal Uri
            soundPath = NotificationUtil.convertNotificationPathToInternalUri(
                    context,
                    soundPath);
        }
        return soundPath;
    }

    /**
     * Each notification getter takes its default from a resource and lets a stored user preference
     * override it, reading both on every call.
     */
    public static boolean isNotificationEnabled() {
        SettingsManager sm = sSettings;

        boolean defaultEnabled =
                sm.mResources.getBoolean(R.bool.notification_enabled);
        return sm.mPreferences.getBoolean(
                "pref_key_enable_notifications",
                defaultEnabled);
    }

    public static boolean isNotificationVibrateEnabled() {
        SettingsManager sm = sSettings;

        boolean defaultVibration =
                sm.mResources.getBoolean(R.bool.notification_vibration);
        return sm.mPreferences.getBoolean(
                "pref_key_vibrate",
                defaultVibration);
    }

    public static boolean isCellBroadcastEnabled() {
        SettingsManager sm = sSettings;

        boolean defaultEnabled =
                sm.mResources.getBoolean(R.bool.cellbroadcast_enabled);
        return sm.mPreferences.getBoolean(
                "semc_pref_key_cellbroadcast_enabled",
                defaultEnabled);
    }

    public static boolean isNotificationLedEnabled() {
        SettingsManager sm = sSettings;

        boolean defaultLedEnabled =
                sm.mResources.getBoolean(R.bool.notification_led_enabled);
        return sm.mPreferences.getBoolean(
                "semc_pref_key_notification_led_enabled",
                defaultLedEnabled);
    }

    /**
     * After the test override, carriers are combined conservatively. With no active subscriptions
     * the default SMS subscription's config is used, or 307200 when it has none. Otherwise the
     * smallest limit among active subscriptions with a loaded config wins, so 300000 and 600000
     * give 300000. If none of them has a config, the result is again 307200.
     */
    public static int getMaxMessageSize() {
        if (sMaxMessageSizeForTest != -1) {
            return sMaxMessageSizeForTest;
        }

        List<Integer> activeSubIds = SubscriptionUtil.getInstance().getActiveSubscriptionIds();
        if (activeSubIds.isEmpty()) {
            int defaultSubId = SmsManager.getDefaultSmsSubscriptionId();
            MmsConfig defaultConfig = MmsConfig.get(defaultSubId);
            if (defaultConfig == null) {
                if (DEBUG) {
                    LogUtil.e("No available max message size configuration for defaultSubId "
                            + defaultSubId);
                }
                return 307200;
            }
            return defaultConfig.getMaxMessageSizeInternal();
        }

        // first stays true only while no active subscription has had a loaded config, which
        // separates that case from a real minimum.
        int oldestMaxMessageSize = Integer.MAX_VALUE;
        boolean first = true;
        for (Integer subId : activeSubIds) {
            MmsConfig config = MmsConfig.get(subId);
            if (config != null) {
                first = false;
                int messageSize = config.getMaxMessageSizeInternal();
                if (messageSize < oldestMaxMessageSize) {
                    oldestMaxMessageSize = messageSize;
                }
            }
        }

        if (first) {
            return 307200;
        }
        return oldestMaxMessageSize;
    }

    /**
     * Same combination as getMaxMessageSize() but with no test override: the smallest
     * recipientLimit among loaded active configs, and 50 when no config is found.
     */
    public static int getMaxRecipientCount() {
        List<Integer> activeSubIds = SubscriptionUtil.getInstance().getActiveSubscriptionIds();
        if (activeSubIds.isEmpty()) {
            int defaultSubId = SmsManager.getDefaultSmsSubscriptionId();
            MmsConfig defaultConfig = MmsConfig.get(defaultSubId);
            if (defaultConfig == null) {
                if (DEBUG) {
                    LogUtil.e("No available max recipients configuration for defaultSubId "
                            + defaultSubId);
                }
                return 50;
            }
            return defaultConfig.getMaxRecipientsInternal();
        }

        int maxRecipientCount = Integer.MAX_VALUE;

        boolean first = true;
        for (Integer subId : activeSubIds) {
            MmsConfig config = MmsConfig.get(subId);
            if (config != null) {
                first = false;
                int recipientCount = config.getMaxRecipientsInternal();
                if (recipientCount < maxRecipientCount) {
                    maxRecipientCount = recipientCount;
                }
            }
        }

        if (first) {
            return 50;
        }
        return maxRecipientCount;
    }

    /**
     * Falls back to 307200 - 12048 = 295152 when no config is found. When one is found, the value
     * comes from getMaxMessageSizeWithOverheadInternal(), which ignores the config being visited,
     * so each loaded subscription contributes the same number. The loop only decides between that
     * number and the fallback.
     */
    public static int getMaxMessageSizeWithOverhead() {
        List<Integer> activeSubIds = SubscriptionUtil.getInstance().getActiveSubscriptionIds();

        if (activeSubIds.isEmpty()) {
            int defaultSubId = SmsManager.getDefaultSmsSubscriptionId();
            MmsConfig defaultConfig = MmsConfig.get(defaultSubId);
            if (defaultConfig == null) {
                if (DEBUG) {
                    LogUtil.e("No available max message size configuration for defaultSubId "
                            + defaultSubId);
                }
                return 307200
                        - 12048;
            }
            return getMaxMessageSizeWithOverheadInternal();
        }

        int oldestMaxMessageSizeWithOverhead = Integer.MAX_VALUE;
        boolean first = true;
        for (Integer subId : activeSubIds) {
            MmsConfig config = MmsConfig.get(subId);
            if (config != null) {
                first = false;
                int messageSizeWithOverhead =
                        getMaxMessageSizeWithOverheadInternal();
                if (messageSizeWithOverhead < oldestMaxMessageSizeWithOverhead) {
                    oldestMaxMessageSizeWithOverhead = messageSizeWithOverhead;
                }
            }
        }

        if (first) {
            return 307200
                    - 12048;
        }
        return oldestMaxMessageSizeWithOverhead;
    }

    /**
     * True as soon as any active subscription with a loaded config has delivery reports enabled.
     * False when loaded configs exist but none enables them. sDeliveryReportEnabledByDefault,
     * which is true, when no config is available at all.
     */
    public static boolean getDeliveryReportEnabled() {
        List<Integer> activeSubIds = SubscriptionUtil.getInstance().getActiveSubscriptionIds();

        if (activeSubIds.isEmpty()) {
            int defaultSubId = SmsManager.getDefaultSmsSubscriptionId();
            MmsConfig defaultConfig = MmsConfig.get(defaultSubId);
            if (defaultConfig == null) {
                if (DEBUG) {
                    LogUtil.e("No available delivery report configuration for defaultSubId "
                            + defaultSubId);
                }
                return sDeliveryReportEnabledByDefault;
            }
            return defaultConfig.isDeliveryReportEnabledInternal();
        }

        boolean first = true;
        for (Integer subId : activeSubIds) {
            MmsConfig config = MmsConfig.get(subId);
            if (config != null) {
                first = false;
                if (config.isDeliveryReportEnabledInternal()) {
                    return true;
                }
            }
        }
        // first separates having no loaded config, which uses the default, from having loaded
        // configs that are all disabled, which gives false.
        return first ? sDeliveryReportEnabledByDefault : false;
    }

    /**
     * Same any-enabled rule as delivery reports, with sMmsReadReportEnabledByDefault, which is
     * false, as the no-config fallback.
     */
    public static boolean getMmsReadReportEnabled() {
        List<Integer> activeSubIds = SubscriptionUtil.getInstance().getActiveSubscriptionIds();

        if (activeSubIds.isEmpty()) {
            int defaultSubId = SmsManager.getDefaultSmsSubscriptionId();
            MmsConfig defaultConfig = MmsConfig.get(defaultSubId);
            if (defaultConfig == null) {
                if (DEBUG) {
                    LogUtil.e("No available mms read report configuration for defaultSubId "
                            + defaultSubId);
                }
                return sMmsReadReportEnabledByDefault;
            }
            return defaultConfig.isMmsReadReportEnabledInternal();
        }

        boolean first = true;
        for (Integer subId : activeSubIds) {
            MmsConfig config = MmsConfig.get(subId);
            if (config != null) {
                first = false;
                if (config.isMmsReadReportEnabledInternal()) {
                    return true;
                }
            }
        }
        return first ? sMmsReadReportEnabledByDefault : false;
    }

    /**
     * An override of 1 forces true and any other set value forces false. Otherwise any active
     * subscription whose config enables group MMS makes the result true, with
     * sGroupMmsEnabledByDefault as the no-config fallback.
     */
    public static boolean getGroupMmsEnabled() {
        if (sGroupConversationEnabledForTest != -1) {
            return sGroupConversationEnabledForTest == 1;
        }

        List<Integer> activeSubIds = SubscriptionUtil.getInstance().getActiveSubscriptionIds();

        if (activeSubIds.isEmpty()) {
            int defaultSubId = SmsManager.getDefaultSmsSubscriptionId();
            MmsConfig defaultConfig = MmsConfig.get(defaultSubId);
            if (defaultConfig == null) {
                if (DEBUG) {
                    LogUtil.e("No available group mms configuration for defaultSubId "
                            + defaultSubId);
                }
                return sGroupMmsEnabledByDefault;
            }
            return defaultConfig.getGroupMmsEnabledInternal();
        }

        boolean first = true;
        for (Integer subId : activeSubIds) {
            MmsConfig config = MmsConfig.get(subId);
            if (config != null) {
                first = false;
                if (config.getGroupMmsEnabledInternal()) {
                    return true;
                }
            }
        }

        return first ? sGroupMmsEnabledByDefault : false;
    }

    /**
     * Positive overrides win; otherwise the smallest threshold among loaded active configs, with
     * 20 when none is found. Each config has already mapped -1 to 20, so -1 never becomes the
     * minimum.
     */
    public static int getMmsTriggerSmsSegments() {
        if (sMmsTriggerSmsForTest > 0) {
            return sMmsTriggerSmsForTest;
        }

        List<Integer> activeSubIds = SubscriptionUtil.getInstance().getActiveSubscriptionIds();
        if (activeSubIds.isEmpty()) {
            int defaultSubId = SmsManager.getDefaultSmsSubscriptionId();
            MmsConfig defaultConfig = MmsConfig.get(defaultSubId);
            if (defaultConfig == null) {
                if (DEBUG) {
                    LogUtil.e("No available trigger sms segments configuration for defaultSubId "
                            + defaultSubId);
                }
                return 20;
            }
            return defaultConfig.getMmsTriggerSmsSegmentsInternal();
        }

        int oldestMmsTriggerSmsSegments = Integer.MAX_VALUE;
        boolean first = true;
        for (Integer subId : activeSubIds) {
            MmsConfig config = MmsConfig.get(subId);
            if (config != null) {
                first = false;
                int triggerSmsSegments = config.getMmsTriggerSmsSegmentsInternal();
                if (triggerSmsSegments < oldestMmsTriggerSmsSegments) {
                    oldestMmsTriggerSmsSegments = triggerSmsSegments;
                }
            }
        }

        if (first) {
            return 20;
        }
        return oldestMmsTriggerSmsSegments;
    }

    /**
     * Reads one subscription only, without combining: a missing config and a bundle without
     * supportMmsContentDisposition both give sDefaultParseContentDisposition.
     */
    public static boolean shouldParseContentDisposition(final int subId) {
        MmsConfig config = MmsConfig.get(subId);
        if (config == null) {
            return sDefaultParseContentDisposition;
        }
        return config.mValues.getBoolean(
                "supportMmsContentDisposition",
                sDefaultParseContentDisposition);
    }

    /**
     * Built on each call from a fixed prefix followed by Build.DEVICE, a slash and Build.ID.
     */
    public static String getMmsUserAgentString() {
        final String userAgent = String.format("Sony%s/%s",
                Build.DEVICE, Build.ID);
        return userAgent;
    }

    /**
     * Get the maximum number of MMS objects
     * @param isManagedOnExistingGroup true to allow one extra object
     * @return The maximum number of MMS objects
     */
    public static int getMaxNbrMmsObjects(final boolean isManagedOnExistingGroup) {
        // For example, a resource value of 5 gives 6 when managing an existing group.
        if (isManagedOnExistingGroup) {
            return sMaxNbrMmsObjects + 1;
        }
        return sMaxNbrMmsObjects;
    }

    /**
     * True only when the stored geotag setting equals 2. The next method tests the same value for
     * 0, so any other value makes both methods false.
     */
    public static boolean shallWeAskWhetherGeotagShallBeIncluded() {
        return 2 ==
                sSettings.getGeoTagSettingValue();
    }

    public static boolean shallGeotagBeIncluded() {
        return sSettings.getGeoTagSettingValue() ==
            0;
    }

    // Check setting config_cellBroadcastAppLinks of the carrier config values
    public static boolean shallShowCbrAppLinks() {
        // There is no first flag here. With active subscriptions but no loaded config the result
        // is false, while with no active subscription and no default config it is true.
        final List<Integer> activeSubIds = SubscriptionUtil.getInstance().getActiveSubscriptionIds();
        if (activeSubIds.isEmpty()) {
            final int defaultSubId = SmsManager.getDefaultSmsSubscriptionId();
            final MmsConfig defaultConfig = MmsConfig.get(defaultSubId);
            if (defaultConfig == null) {
                if (DEBUG) {
                    LogUtil.e("No available configuration for "
                            + "MMS_CONFIG_SHOW_CELL_BROADCAST_APP_LINKS"
                            + "defaultSubId " + defaultSubId);
                }
                return true;
            }
            return defaultConfig.isGoogleCbrEnabledInternal();
        }

        for (Integer subId : activeSubIds) {
            final MmsConfig config = MmsConfig.get(subId);
            if (config != null && config.isGoogleCbrEnabledInternal()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing key defaults to true, so a carrier bundle that omits config_cellBroadcastAppLinks
     * enables the links.
     */
    private boolean isGoogleCbrEnabledInternal() {
        return mValues.getBoolean(
                "config_cellBroadcastAppLinks",
                true);
    }

    /**
     * Widens the int read in init(); 0 if init() has not run.
     */
    public static long getStackedMessagesDelayTimeMillis() {
        return sStackedMessagesDelayMillis;
    }

    /**
     * To load carrier content values asynchronously and initialize the sSubIdToMmsConfigMap
     * map with appropriate values.
     */
    public static void loadMmsCarrierConfigValuesAsync() {
        // Each call starts a new thread, and concurrent loads serialize on the write lock. Later
        // passes overwrite entries for the same subId but never remove entries for subscriptions
        // that are no longer active.
        new Thread("loadMmsCarrierConfigValuesAsync") {
            @Override
            public final void run() {
                // Locked before the try, so the finally only unlocks a lock this thread holds, and
                // every early return still releases it.
                WRITE_LOCK.lock();
                try {
                    List<Integer> activeSubIds = SubscriptionUtil.getInstance()
                                            .getActiveSubscriptionIds();
                    // With no active subscriptions the default SMS subscription is loaded instead,
                    // but only when its id is not -1 and the network operator is non-empty.
                    // Otherwise the map is left as it was.
                    if (activeSubIds.isEmpty()) {
                        final int defaultSubId = SmsManager.getDefaultSmsSubscriptionId();

                        if (defaultSubId == -1) {
                            if (DEBUG) {
                                LogUtil.d("There are no subscription ids available. Return!");
                            }
                            return;
                        }

                        TelephonyManager tm = (TelephonyManager) ConversationsApp.getAppContext()
                                                .getSystemService(Context.TELEPHONY_SERVICE);
                        String networkOp = tm.getNetworkOperator();

                        if (TextUtils.isEmpty(networkOp)) {
                            if (DEBUG) {
                                LogUtil.d("No network operator, do not load carrier config "
                                        + "for default subId: " + defaultSubId);
                            }
                            return;
                        }

                        // Adding the default id to the list lets the loop below handle it like an
                        // active subscription.
                        activeSubIds.add(defaultSubId);

                        if (DEBUG) {
                            LogUtil.d("Adding default sub_id to list " + defaultSubId);
                        }
                    }

                    // One loader instance serves every subscription in this pass.
                    MmsCarrierConfigValuesLoader loader = new MmsCarrierConfigValuesLoader();

                    for (Integer subId : activeSubIds) {
                        Bundle carrierValues = loader.get(subId);
                        // An empty bundle triggers up to three retries, so each subscription gets
                        // at most four loader calls, with no delay between them.
                        int i = 0;
                        while (carrierValues.isEmpty() && i < 3) {
                            carrierValues = loader.get(subId);
                            i++;
                        }

                        // Only non-empty bundles become configs; an empty result leaves any
                        // earlier entry for that subId in place.
                        if (!carrierValues.isEmpty()) {
                            if (DEBUG) {
                                LogUtil.d("Adding new MmsConfig for subId: " + subId
                                        + " with values: " + carrierValues.toString());
                            }
                            MmsConfig config = new MmsConfig(subId,
                                            carrierValues);

                            sSubIdToMmsConfigMap.put(config.mSubId, config);
                        } else {
                            // Logged regardless of DEBUG.
                            LogUtil.e("Could not load carrier content value for subId: " + subId);
                        }
                    }
                } finally {
                    WRITE_LOCK.unlock();
                }
            }
        }.start();
    }
}
