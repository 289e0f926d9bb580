/*
 * Keeps app-wide messaging settings in a lazily created singleton backed by the default shared
 * preferences, with resource booleans as defaults and visibility switches. On creation it records
 * whether the app is the default SMS app and, if not and the reminder preference allows it,
 * schedules a one-shot alarm that starts a reminder service two days later;
 * onDefaultSmsPackageChanged later cancels or reschedules that alarm. RCS configuration is taken
 * from the IM settings client mode, falling back to a persisted flag when the service call fails.
 * The remaining methods read and write single preference keys, saving through apply.
 */
package com.sonyericsson.conversations.settings;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.text.format.DateFormat;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.UiConfig;
import com.sonyericsson.conversations.upgrade.OnUpgradeListener;
import com.sonyericsson.conversations.util.SwitchDefaultAppReminderService;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.sharedpreference.SharedPreferenceUtil;
import com.velnenor.jms.exception.ImServiceException;
import com.velnenor.jms.setting.ImSettingApi;

public final class SettingsManager {

    /**
     * Assigned only by getInstance when still null, so one instance serves the whole process.
     */
    private static SettingsManager sInstance;

    /**
     * Context from the first getInstance call; contexts passed on later calls are ignored.
     */
    private Context mContext;

    public Resources mResources;

    /**
     * Both this field and mSharedPreferences come from the default shared preferences of the same
     * context, so a key written through one is read back through the other.
     */
    public SharedPreferences mPreferences;

    public SharedPreferences mSharedPreferences;

    /**
     * Only read in this class; while it is null, initRcsConfiguredInstance sets mRcsConfigured to
     * false.
     */
    public ImSettingApi mImSettingApi;

    public boolean mRcsConfigured;

    public boolean mIsDefaultSmsApp;

    /**
     * Set when this instance schedules the reminder alarm, so onDefaultSmsPackageChanged cancels
     * only after something was scheduled.
     */
    private boolean mRetryAlarmEnabled;

    /**
     * Used for test only.
     */
    private int mIsMmsAutoRetrievalSettingVisibleForTest = -1;

    private SettingsManager() {
    }

    /**
     * Synchronized on the class so concurrent first calls build only one instance.
     */
    public static synchronized SettingsManager getInstance(
            Context context) {
        if (sInstance == null) {
            sInstance = new SettingsManager();
            sInstance.mContext = context;
            sInstance.mResources = sInstance.mContext.getResources();
            sInstance.mPreferences = PreferenceManager.getDefaultSharedPreferences(
                    sInstance.mContext);
            sInstance.mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                    sInstance.mContext);
            // A null default SMS package makes equals return false, so the app is then treated as
            // not default.
            sInstance.mIsDefaultSmsApp = sInstance.mContext.getPackageName()
                    .equals(Telephony.Sms.getDefaultSmsPackage(sInstance.mContext));
            // The reminder key defaults to true, so an install that is not the default SMS app
            // schedules the alarm on first access unless the user turned reminders off.
            if (!sInstance.mIsDefaultSmsApp && sInstance.mSharedPreferences.getBoolean(
                        "pref_key_show_reminder_notification_to_switch_default_sms_app",
                        true)) {
                addOrCancelDefaultSmsAppReminderAlarm(sInstance.mContext, true);
                sInstance.mRetryAlarmEnabled = true;
            }
            // Runs last because its fallback path reads mSharedPreferences, which must already be
            // set.
            sInstance.initRcsConfiguredInstance();
        }
        return sInstance;
    }


    public final void initRcsConfiguredInstance() {
        if (mImSettingApi == null) {
            mRcsConfigured = false;
            return;
        }

        try {
            // CONVERGED and INTEGRATED count as configured; NO_CLIENT and any other mode count as
            // not configured, and other modes are also logged as errors.
            switch (mImSettingApi.getClientMode()) {
                case CONVERGED:
                case INTEGRATED:
                    mRcsConfigured = true;
                    break;
                case NO_CLIENT:
                    mRcsConfigured = false;
                    break;
                default:
                    LogUtil.log("Unsupported client mode : " + mImSettingApi.getClientMode())
                            .flushAsError();
                    mRcsConfigured = false;
                    break;
            }
        } catch (ImServiceException ise) {
            // When the service cannot answer, the value last saved by setRcsConfigured is used,
            // defaulting to false when it was never saved.
            mRcsConfigured = mSharedPreferences.getBoolean("pref_key_rcs_configured", false);
        }
    }

    /**
     * The cached flag and badge update come first, so they happen even when the early return below
     * skips the reminder handling.
     */
    public final void onDefaultSmsPackageChanged(boolean isNowDefaultSmsApp) {
        mIsDefaultSmsApp = isNowDefaultSmsApp;
        ApiHolder.getApis().getNotificationManagerProxy().updateBadgeIcon();
        // Reminder alarms are only added or cancelled while UiConfig reports RCS as configured.
        if (!UiConfig.isRcseConfigured()) {
            return;
        }
        if (mIsDefaultSmsApp) {
            // Cancels only an alarm this instance scheduled, then clears the flag so repeated
            // calls do nothing more.
            if (mRetryAlarmEnabled) {
                addOrCancelDefaultSmsAppReminderAlarm(mContext, false);
                mRetryAlarmEnabled = false;
            }
        } else if (mSharedPreferences.getBoolean(
                "pref_key_show_reminder_notification_to_switch_default_sms_app",
                true)) {
            // Setting again with the same PendingIntent replaces a pending alarm, so the reminder
            // moves to two days from now.
            addOrCancelDefaultSmsAppReminderAlarm(mContext, true);
            mRetryAlarmEnabled = true;
        }
    }

    private static void addOrCancelDefaultSmsAppReminderAlarm(Context context, boolean set) {
        // The same intent, with request code 0, is built for setting and cancelling, so cancel
        // matches the alarm that set registered. FLAG_ONE_SHOT allows one send and FLAG_IMMUTABLE
        // keeps senders from changing it.
        PendingIntent pi = PendingIntent.getService(context, 0,
                new Intent(SwitchDefaultAppReminderService.INTENT_ACTION_SWITCH_DEFAULT_SMS_APP,
                        null, context, SwitchDefaultAppReminderService.class),
                PendingIntent.FLAG_ONE_SHOT
                        | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alm = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        if (set) {
            // Reminder notification will triggered 2 days later.
            final long delayTime = 2 * 24 * 60 * 60 * 1000; // 2 day in milliseconds
            long time = System.currentTimeMillis() + delayTime;
            // RTC uses wall-clock time and does not wake the device, so the reminder can arrive
            // later, once the device is awake.
            alm.set(AlarmManager.RTC, time, pi);
            if (LogUtil.DEBUG_LOG) {
                LogUtil.log("Switch default sms app reminder is scheduled at: ")
                        .add(DateFormat.format("kk:mm:ss.", time))
                        .add(time % 1000)
                        .flushAsDebug();
            }
        } else {
            // Removes any alarm matching this PendingIntent; with none pending, nothing changes.
            alm.cancel(pi);
            if (LogUtil.DEBUG_LOG) {
                LogUtil.log("Switch default sms app reminder is canceled").flushAsDebug();
            }
        }
    }

    /**
     * A stored value always wins; the resource boolean applies only while the key has never been
     * written.
     */
    public final boolean isMmsAutoRetrievalEnabled() {
        final boolean defaultValue = mResources
                .getBoolean(R.bool.mms_auto_retrieval);
        return mPreferences.getBoolean("pref_key_mms_auto_retrieval",
                defaultValue);
    }

    public final boolean isMmsRetrievalDuringRoamingEnabled() {
        final boolean defaultValue = mResources
                .getBoolean(R.bool.mms_retrieval_during_roaming);
        return mPreferences.getBoolean("pref_key_mms_retrieval_during_roaming",
                defaultValue);
    }

    public final boolean isCharacterConversionEnabled() {
        final boolean defaultValue = mResources
                .getBoolean(R.bool.character_conversion);
        return mPreferences.getBoolean("semc_pref_key_character_conversion",
                defaultValue);
    }

    /**
     * Returns 0 when unset, and persistGeoTagSettings stores 0 for enabled, so an unset value
     * reads the same as enabled.
     */
    public final int getGeoTagSettingValue() {
        return mPreferences.getInt("pref_key_geotag", 0);
    }

    /**
     * Retrieve the visibility status of a settings preference. Used to
     * determine if the preference should be shown.
     *
     * @param preference The preference whose visibility status will be
     *        reported. Matched using its android:key field.
     * @return Boolean representing the visibility of the specified
     *         preference.
     *         True means that the preference should be shown. False means
     *         that the preference and related UI elements should be hidden.
     */
    public final boolean isPreferenceVisible(String preference) {
        if ("pref_key_mms_auto_retrieval".equals(preference)) {
            // Test override: -1 means not set, 0 hides the preference and any other value shows
            // it; otherwise the resource decides.
            if (mIsMmsAutoRetrievalSettingVisibleForTest != -1) {
                return mIsMmsAutoRetrievalSettingVisibleForTest != 0;
            }
            return mResources
                    .getBoolean(R.bool.mms_auto_retrieval_visibility);
        } else if ("pref_key_mms_retrieval_during_roaming".equals(preference)) {
            return mResources
                    .getBoolean(R.bool.mms_retrieval_during_roaming_visibility);
        } else if ("semc_pref_key_cellbroadcast_enabled".equals(preference)) {
            return mResources
                    .getBoolean(R.bool.cellbroadcast_enabled_visibility);
        }
        // Any key not matched above counts as visible.
        return true;
    }

    public final void putBooleanKey(String key, boolean value) {
        // apply saves in the background; the new value can be read from memory right after.
        final SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public final void putIntKey(String key, int value) {
        final SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Whether Joyn Initial Configuration Welcome Screen has been shown.
     */
    public final boolean isJoynWelcomeScreenDisplayed() {
        // Defaults to false, so until the flag is set the welcome screen counts as not shown.
        return mSharedPreferences.getBoolean("pref_key_joyn_welcome_screen_displayed", false);
    }

    /**
     * Set the displayed status for the Joyn Initial Configuration Welcome Screen.
     *
     * @param displayed the displayed status to set
     */
    public final void setJoynWelcomeScreenDisplayed(boolean displayed) {
        final SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("pref_key_joyn_welcome_screen_displayed", displayed);
        editor.apply();
    }

    public final boolean shouldShowAddRecipientTooltip() {
        // Needs both conditions: the tooltip not yet marked as shown, and the welcome screen
        // already shown.
        return !mSharedPreferences.getBoolean("pref_key_rcs_tooltip_add_recepient_displayed", false)
                && isJoynWelcomeScreenDisplayed();
    }

    public final boolean shouldShowUndeliveredTooltip() {
        // True until setUndeliveredTooltipShown stores its flag.
        return !mSharedPreferences.getBoolean("pref_key_rcs_tooltip_undelivered_displayed", false);
    }

    public final void setUndeliveredTooltipShown() {
        final SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("pref_key_rcs_tooltip_undelivered_displayed", true);
        editor.apply();
    }

    public final String getMyselfSimNumber(int slotId) {
        return SharedPreferenceUtil.getMyselfSimNumber(mSharedPreferences, slotId);
    }

    public final boolean shouldAlwaysResendUndeliveredMessage() {
        // False until setUndeliveredMessageResendBehavior stores a value.
        return mSharedPreferences.getBoolean("pref_key_rcs_undelivered_message", false);
    }

    public final void setUndeliveredMessageResendBehavior(boolean resendEnabled) {
        final SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("pref_key_rcs_undelivered_message", resendEnabled);
        editor.apply();
    }

    /**
     * Updates memory and storage together, so initRcsConfiguredInstance can fall back on this
     * value when the IM service fails.
     */
    public final void setRcsConfigured(boolean rcsConfigured) {
        mRcsConfigured = rcsConfigured;
        final SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("pref_key_rcs_configured", rcsConfigured);
        editor.apply();
    }

    public final boolean shouldShowResendUndeliveredMessageDialog() {
        // Reads the IM settings API from ApiHolder rather than mImSettingApi; a null API means the
        // dialog is not shown.
        ImSettingApi im = ApiHolder.getApis().getImSettingApi();
        final boolean resource = (im != null && im.isBrandingPolicyFullyBranded());
        return !mSharedPreferences
                .getBoolean("pref_key_rcs_undelivered_message_dialog_shown", false)
                && resource;
    }

    public final void setResendUndeliveredMessageDialogShown() {
        final SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("pref_key_rcs_undelivered_message_dialog_shown", true);
        editor.apply();
    }

    /**
     * Listener notified on version upgrade.
     */
    public OnUpgradeListener mOnUpgradeListener = new OnUpgradeListener() {
        @Override
        public void onUpgrade(int newVersion) {
            // Upgrades to a version below 2 reset the welcome-screen flag, which also hides the
            // add-recipient tooltip until the flag is set again.
            if (newVersion < 2) {
                SettingsManager.this.setJoynWelcomeScreenDisplayed(false);
            }
        }
    };

    /**
     * Enables geo tagging.
     *
     * @param enable
     *        whether to enable setting or not.
     */
    public static void persistGeoTagSettings(boolean
            enable, Activity activity) {
        // Static, so it takes the activity's default preferences, which is the same storage
        // mPreferences reads.
        final SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        // Enabling stores 0 and disabling stores 1; getGeoTagSettingValue returns these raw
        // numbers.
        if (enable) {
            pref.putInt(
                    "pref_key_geotag",
                    0);
        } else {
            pref.putInt(
                    "pref_key_geotag",
                    1);
        }
        pref.apply();
    }
}
