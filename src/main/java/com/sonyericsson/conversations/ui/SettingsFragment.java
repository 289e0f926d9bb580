/*
 * Builds the app's in-app settings screen: onCreate inflates a base preference hierarchy and then
 * adds, moves, renames or removes preferences according to SIM count, SMSC editability, MMS
 * availability, cell broadcast app presence, build type and RCS availability.
 * onPreferenceTreeClick stores switch states through SettingsManager and opens dialogs or
 * activities, with a 300 ms double-click guard on some of them. While the fragment is started it
 * listens to shared preference changes, so edited SMSC numbers are written back and the geotag and
 * group messaging entries are refreshed. SMSC values are read from and written to SmsManager per
 * subscription, and only when the app is the default SMS app.
 */
package com.sonyericsson.conversations.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.View;

import com.android.mms.MmsConfig;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.Apis;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.settings.SettingsManager;
import com.sonyericsson.conversations.util.PackageUtil;
import com.sonyericsson.conversations.util.SubscriptionUtil;
import com.sonyericsson.conversations.util.ThemeUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.jms.setting.ImSettingApi;
import com.velnenor.multiuser.MultiUserUtils;

/**
 * The fragment with all in-app settings of Conversations.
 */
public final class SettingsFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Time in milliseconds of the previous handled click, set at the end of every
     * onPreferenceTreeClick and read by isDoubleClick; starts at 0, so the first click is never a
     * double click.
     */
    private long mLastClickTime;

    /**
     * Shared settings store used to read initial switch states and to persist each switch change
     * made through clicks.
     */
    private SettingsManager mSettings;
    // 0: SMSC hidden, 1: SMSC shown but disabled, 2: SMSC shown and editable
    private int mSmscEditableValue = 1;
    /**
     * Created only when RCS settings are available; its own change listener is registered
     * separately from this fragment's, and it is released in onDestroy or when a later onCreate
     * finds RCS unavailable.
     */
    private JoynPreferences mJoynPreferences;

    /**
     * Cached once in onCreate and used afterwards to choose SIM-specific titles and to decide
     * which phone number entries are enabled.
     */
    private boolean mIsMultiSimDevice;

    @Override
    @SuppressLint("MissingPermission")
    public void onCreate(final Bundle savedInstanceState) {
        // The base XML must be inflated before any findPreference call below, because every later
        // step looks up, moves or removes preferences from this hierarchy.
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.semc_preferences);
        // The same root screen object receives every later XML inflation, so it stays valid for
        // all the removals below.
        final PreferenceScreen screen = getPreferenceScreen();
        mSettings = SettingsManager.getInstance(getContext());

        // Read before building the SMSC entries, since this value decides whether each SMSC
        // preference is removed, disabled or editable.
        mSmscEditableValue = MmsConfig.getSmscEditableValue();
        mIsMultiSimDevice = SubscriptionUtil.getInstance().isMultiSimDevice();

        // Multi-SIM devices get one SIM sub-screen per active slot; single-SIM devices get the SIM
        // category directly on the root screen.
        if (mIsMultiSimDevice) {

            // check the sim card is inserted before showing the sim card SMS
            // or MMS settings
            int[] simSlot = new int[] {
                    0, 1
            };
            // Parent category of both SIM sub-screens; it is removed at the end if both
            // sub-screens end up removed.
            PreferenceCategory multiSim = (PreferenceCategory) findPreference(
                    "pref_key_category_multi_sim_settings");
            // Slots 0 and 1 are handled in order; each active slot inflates its own copy of the
            // SIM preferences, which then gets slot-specific keys.
            for (int simNum : simSlot) {
                int currentSim = simNum;
                // Slot 0 maps to the sim1 screen and any other value to the sim2 screen.
                PreferenceScreen simScreen = (PreferenceScreen) findPreference(currentSim == 0 ? "pref_key_screen_sim1_settings"
                        : "pref_key_screen_sim2_settings");
                // An inactive slot skips inflation and its sub-screen is dropped from the
                // multi-SIM category instead.
                if (SubscriptionUtil.getInstance().isSimActive(currentSim)) {
                    // Inflation appends a fresh SIM category with the generic keys to the root
                    // screen; it is moved below so it only appears inside the slot's sub-screen.
                    addPreferencesFromResource(R.xml.sim_preferences);
                    // The lookup runs right after the inflation so it picks up the category this
                    // iteration just added.
                    PreferenceCategory simCategory = (PreferenceCategory) findPreference(
                            "pref_key_category_sim_settings");
                    // move sim category to multi sim screen
                    // and change the key according to sim card 1 or 2
                    if (simCategory != null && simScreen != null) {
                        // Removing from the root before adding to the sub-screen keeps the
                        // category in exactly one place in the hierarchy.
                        getPreferenceScreen().removePreference(simCategory);
                        simScreen.addPreference(simCategory);
                        // The generic key is renamed per slot so onPreferenceTreeClick can tell
                        // which slot's SIM messages to open: slot 0 gets the sim1 key and slot 1
                        // the sim2 key.
                        Preference simPref = simCategory.findPreference("pref_key_sim_messages");
                        if (simPref != null) {
                            simPref.setKey(
                                    currentSim == 1 ? "pref_key_sim2_messages"
                                            : "pref_key_sim1_messages");
                        }
                        // Renamed the same way so onSharedPreferenceChanged and
                        // getSimSlotIndexForSmscKey can map an edited SMSC back to its slot; for
                        // example the slot 1 key maps to index 1.
                        Preference smscPref = simCategory.findPreference("pref_key_smsc_number");
                        if (smscPref != null) {
                            smscPref.setKey(
                                    currentSim == 1 ? "pref_key_sim2_smsc_number"
                                            : "pref_key_sim1_smsc_number");
                            // The SMSC entry is kept only when the configured value is not 0 and
                            // the current user is the device owner; otherwise it is removed from
                            // the category.
                            if (mSmscEditableValue != 0
                                    && MultiUserUtils.isUserOwner()) {
                                // A loading text is shown first and is replaced by
                                // displaySmscAddress at the end of this block.
                                smscPref.setSummary(getString(
                                        R.string.conversations_strings_settings_smsc_number_loading_info_txt));
                                // Value 1 shows the address read-only; value 2 lets the user edit
                                // it, and those edits reach onSharedPreferenceChanged.
                                if(mSmscEditableValue == 1) {
                                    smscPref.setEnabled(false);
                                } else if (mSmscEditableValue == 2) {
                                    smscPref.setEnabled(true);
                                }
                                // Uses the renamed key, so the address is fetched for this slot's
                                // subscription.
                                displaySmscAddress(smscPref.getKey());
                            } else {
                                // Remove preference from screen.
                                simCategory.removePreference(smscPref);
                            }
                        }
                        // The sub-screen is enabled according to the slot's current activity
                        // state.
                        simScreen.setEnabled(SubscriptionUtil.getInstance().isSimActive(currentSim));
                    }
                } else {
                    // Both lookups can return null if the XML lacks these keys, so removal only
                    // happens when both exist.
                    if (multiSim != null && simScreen != null) {
                        // Remove screen from category.
                        multiSim.removePreference(simScreen);
                    }
                }
            }
            // If neither slot was active, the category would be left empty and is dropped from the
            // root.
            if (multiSim != null && multiSim.getPreferenceCount() == 0) {
                // Remove empty category from screen.
                getPreferenceScreen().removePreference(multiSim);
            }
        } else {
            // The multi-SIM category comes from the base XML and is not used on a single-SIM
            // device.
            PreferenceCategory multiSim = (PreferenceCategory) findPreference(
                    "pref_key_category_multi_sim_settings");
            // remove multi sim page
            getPreferenceScreen().removePreference(multiSim);

            // On a single-SIM device the SIM category stays on the root with its generic keys,
            // which onPreferenceTreeClick and getSimSlotIndexForSmscKey map to slot 0.
            addPreferencesFromResource(R.xml.sim_preferences);
            // Looked up so a hidden SMSC entry can be removed from its parent group rather than
            // from the root.
            PreferenceGroup simCategory = (PreferenceGroup) getPreferenceScreen()
                    .findPreference("pref_key_category_sim_settings");
            // Same SMSC rules as the multi-SIM branch, applied to the single generic key.
            Preference smscPref = findPreference("pref_key_smsc_number");
            if (smscPref != null) {
                if (mSmscEditableValue != 0
                        && MultiUserUtils.isUserOwner()) {
                    // Loading text stays until displaySmscAddress below fills in the real address
                    // or the info text.
                    smscPref.setSummary(getString(
                            R.string.conversations_strings_settings_smsc_number_loading_info_txt));
                    // Value 1 shows the SMSC without allowing edits; value 2 allows edits.
                    if(mSmscEditableValue == 1) {
                        smscPref.setEnabled(false);
                    } else if (mSmscEditableValue == 2) {
                        smscPref.setEnabled(true);
                    }
                    // The generic key resolves to slot 0 in getSimSlotIndexForSmscKey.
                    displaySmscAddress(smscPref.getKey());
                } else if (simCategory != null) {
                    // Remove preference from category.
                    simCategory.removePreference(smscPref);
                }
            }

            // Saving SMS messages is only offered while slot 0 holds an active SIM.
            SubscriptionUtil subUtil = SubscriptionUtil.getInstance();
            // Looked up on the whole screen, so it finds the entry inside the SIM category
            // inflated just above.
            Preference smsSave = findPreference("pref_key_sim_messages");
            if (smsSave != null) {
                // With no active SIM in slot 0 the entry stays visible but cannot be clicked.
                smsSave.setEnabled(subUtil.isSimActive(0));
            }
        }

        // With MMS enabled, the MMS-dependent entries are initialised; otherwise the MMS category
        // and every MMS-only entry elsewhere on the screen are removed.
        if (MmsConfig.getMmsEnabled()) {
            // A single-SIM device has no second number to enter for group MMS.
            if (!mIsMultiSimDevice) {
                // Removal happens before updateGroupMessagingSettings, which then finds no second
                // number entry and skips it.
                removeSetting(screen, "pref_key_category_mms_settings", "pref_key_sim_2_number");
            }

            // Fills the own-number entries and the group conversation switch from the current
            // settings and SIM state.
            updateGroupMessagingSettings();
            // Applies visibility and the auto-retrieval dependency to the roaming entry.
            updateRoamingAndAutoDownload(screen);

            // The geotag summary depends on the stored option, so it is set once here and
            // refreshed later from onSharedPreferenceChanged.
            SharedPreferences sharedPreferences = screen.getSharedPreferences();
            updateGeotagSummary(sharedPreferences, "pref_key_geotag");
            // Read report availability depends on whether delivery reports are enabled in
            // MmsConfig.
            updateReadReportSetting();
        } else {
            // Removed as a whole because every entry inside it needs MMS.
            PreferenceGroup mmsCategory = (PreferenceGroup) screen
                    .findPreference("pref_key_category_mms_settings");
            if (mmsCategory != null) {
                screen.removePreference(mmsCategory);
            }
            // Geotagging and read reports sit in other categories and are removed one by one.
            removeSetting(screen, "pref_key_category_general_settings", "pref_key_geotag");
            removeSetting(screen, "pref_key_category_notification",
                    "pref_key_mms_read_reports");
        }

        // cellbroadcast settings
        PreferenceGroup generalCategory = (PreferenceGroup) screen
                .findPreference("pref_key_category_general_settings");
        // Cell broadcast handling has three cases: a cell broadcast receiver package installed
        // without app links removes both entries; installed with app links keeps only the link
        // entry; not installed keeps only the in-app switch, and only on builds other than user
        // and userdebug.
        if (generalCategory != null) {
            SwitchPreference cellbroadcastEnabledPref = (SwitchPreference) findPreference("semc_pref_key_cellbroadcast_enabled");
            Preference cbrPreference = findPreference("semc_pref_key_cbr_enabled");
            // Both entries must exist in the XML, because each case removes at least one of them.
            if (cellbroadcastEnabledPref != null && cbrPreference != null) {
                boolean isCbrInstalled = PackageUtil.isPackageInstalled(getContext(),
                        "com.google.android.cellbroadcastreceiver");
                // The package check uses a fixed package name; its result together with the
                // MmsConfig flag selects one of the three cases.
                if (isCbrInstalled && !MmsConfig.shallShowCbrAppLinks()) {
                    generalCategory.removePreference(cellbroadcastEnabledPref);
                    generalCategory.removePreference(cbrPreference);
                } else if (isCbrInstalled && MmsConfig.shallShowCbrAppLinks()) {
                    generalCategory.removePreference(cellbroadcastEnabledPref);
                } else {
                    generalCategory.removePreference(cbrPreference);
                    // User and userdebug builds hide the in-app switch entirely, so only other
                    // build types can toggle cell broadcast here.
                    if (Build.TYPE.equals("userdebug")
                            || Build.TYPE.equals("user")) {
                        generalCategory.removePreference(cellbroadcastEnabledPref);
                    } else {
                        // The stored value wins; the resource boolean is only the default used
                        // when no value has been stored yet.
                        boolean cellbroadcastDefaultOn = mSettings.mResources.getBoolean(R.bool.cellbroadcast_enabled);
                        cellbroadcastEnabledPref.setChecked(mSettings.mPreferences
                                .getBoolean("semc_pref_key_cellbroadcast_enabled", cellbroadcastDefaultOn));

                    }
                }
            }
        }

        // The character conversion switch is only initialised when the general category is
        // present.
        PreferenceGroup generalCat = (PreferenceGroup) screen
                .findPreference("pref_key_category_general_settings");
        if (generalCat != null) {
            SwitchPreference preference = (SwitchPreference) findPreference("semc_pref_key_character_conversion");
            if (preference != null) {
                // Set from SettingsManager rather than from the preference's own persisted value,
                // so the switch shows what the manager reports.
                preference.setChecked(mSettings.isCharacterConversionEnabled());
            }
        }

        // Refreshes the default SMS app entry's title and summary; onActivityResult calls this
        // again after a matching result.
        updateDefaultSmsAppSetting();

        // Delivery reports follow MmsConfig every time the fragment is created, overriding any
        // value persisted in the switch.
        final boolean deliveryReportEnabled = MmsConfig.getDeliveryReportEnabled();
        SwitchPreference deliveryReportPref = (SwitchPreference) findPreference(
                "pref_key_delivery_reports");
        deliveryReportPref.setChecked(deliveryReportEnabled);

        // RCS menu state depends on the RCS feature and configuration.
        final Apis apis = ApiHolder.getApis();
        // RCS entries appear only when the API holder, its IM setting API and the RCS settings
        // availability check all succeed; any failure falls through to the teardown at the end of
        // onCreate.
        if (apis != null) {
            ImSettingApi imsApi = apis.getImSettingApi();
            if (imsApi != null && imsApi.isRcsSettingsAvailable(getContext())) {
                // JoynPreferences is created only once per instance, so a second onCreate pass
                // does not register a duplicate listener.
                if (mJoynPreferences == null) {
                    mJoynPreferences = new JoynPreferences(mSettings);
                    mJoynPreferences.mPreferenceFragment = this;
                    SharedPreferences sharedPreferences = getPreferenceScreen()
                            .getSharedPreferences();
                    if (sharedPreferences != null) {
                        sharedPreferences
                                .registerOnSharedPreferenceChangeListener(mJoynPreferences.mSharedPreferenceChangeListener);
                    }
                    // Inflation is skipped if the RCS entries are already in the hierarchy,
                    // avoiding a second RCS category.
                    if (!JoynPreferences.isAddedTo(this)) {
                        addPreferencesFromResource(R.xml.semc_im_preferences);
                    }
                }
                PreferenceCategory rcsCategory = (PreferenceCategory) findPreference(
                        "pref_key_category_rcs_settings");
                Preference rcsMenu = findPreference("pref_rcs_settings");

                // Both the category and its menu entry take the same title resource chosen by the
                // branding policy.
                int titleId = UiConfig.getBrandingPolicy()
                        .getJoynSettingsPreferenceCategoryTitleResId();
                rcsCategory.setTitle(titleId);
                rcsMenu.setTitle(titleId);

                SwitchPreference alwaysResendRcsPref = (SwitchPreference) findPreference(
                        "pref_key_rcs_undelivered_message");
                // The resend entry has three states: removed when RCS is not configured or the
                // branding is not fully branded, enabled and checked from settings when this is
                // the default SMS app, and disabled otherwise.
                SettingsManager sm = ApiHolder.getApis().getSettingsManager();
                if (!UiConfig.isRcseConfigured()
                        || !ApiHolder.getApis().getImSettingApi().isBrandingPolicyFullyBranded()) {
                    // Removal only applies when the entry exists and the RCS XML was inflated, so
                    // the category lookup below finds a parent.
                    if (alwaysResendRcsPref != null && JoynPreferences.isAddedTo(this)) {
                        PreferenceGroup cat = (PreferenceGroup) findPreference(
                                "pref_key_category_rcs_settings");
                        cat.removePreference(alwaysResendRcsPref);
                    }
                }
                else if (sm.mIsDefaultSmsApp) {
                    alwaysResendRcsPref.setEnabled(true);
                    // The checked state comes from SettingsManager, not from the switch's own
                    // persisted value.
                    alwaysResendRcsPref.setChecked(sm.shouldAlwaysResendUndeliveredMessage());

                } else {
                    alwaysResendRcsPref.setEnabled(false);
                }
                // Returning here skips the teardown below, which would otherwise remove the RCS
                // entries just configured.
                return;
            }
        }

        // If we get here no RCS menu item should be visible.
        if (mJoynPreferences != null) {
            // The category is only removed if it was actually added, since findPreference would
            // otherwise return null.
            if (JoynPreferences.isAddedTo(this)) {
                PreferenceScreen ps = getPreferenceScreen();
                ps.removePreference(ps.findPreference("pref_key_category_rcs_settings"));
            }
            // The JoynPreferences listeners are unregistered before the reference is dropped so
            // they do not keep receiving preference changes.
            mJoynPreferences.unregisterListeners(this);
            mJoynPreferences = null;
        }
    }

    /**
     * Registers this fragment as a listener only while it is started; onStop removes it, so SMSC
     * edits, geotag and group messaging changes are handled only while the screen is visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The preference manager can return null shared preferences, in which case no listener is
        // registered.
        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Unregistration mirrors onStart and happens before the superclass stops.
     */
    @Override
    public void onStop() {
        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
        super.onStop();
    }

    /**
     * Releases JoynPreferences so its listeners are removed when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        if (mJoynPreferences != null) {
            mJoynPreferences.unregisterListeners(this);
            mJoynPreferences = null;
        }
        super.onDestroy();
    }

    /**
     * Refreshes the own-number entries and the group conversation switch; called from onCreate and
     * again whenever one of those keys changes.
     */
    @SuppressLint("MissingPermission")
    private void updateGroupMessagingSettings() {
        // Display the appropriate settings according to the available SIMs
        // cards - in a multi sim setting, it is necessary to display settings
        // for each SIM card
        EditTextPreference simNumber1 = (EditTextPreference) findPreference("pref_key_sim_1_number");
        // The SIM 1 number entry is refreshed whenever it exists; the title names SIM 1 only on
        // multi-SIM devices.
        if (simNumber1 != null) {
            updateMyPhoneNumberPref(simNumber1, 0);
            simNumber1.setTitle(getString(mIsMultiSimDevice ?
                    R.string.conversations_strings_settings_mms_group_sim1_number_title_txt :
                    R.string.conversations_strings_settings_mms_group_sim_number_title_txt));
        }

        // With no active subscriptions the group conversation switch is disabled and the SIM 2
        // number is left untouched.
        SwitchPreference pref = (SwitchPreference) findPreference("pref_key_mms_group_conversation");
        if (SubscriptionUtil.getInstance().getActiveSubscriptionIds().isEmpty()) {
            pref.setEnabled(false);
        } else {
            // The switch state always mirrors MmsConfig, so each refresh resets it to the
            // configured value.
            if (MmsConfig.getGroupMmsEnabled()) {
                pref.setChecked(true);
            } else {
                pref.setChecked(false);
            }

            EditTextPreference simNumber2 = (EditTextPreference) findPreference(
                    "pref_key_sim_2_number");
            // On a single-SIM device this entry was removed in onCreate, so the lookup returns
            // null and it is skipped.
            if (simNumber2 != null) {
                updateMyPhoneNumberPref(simNumber2, 1);
            }
        }
    }

    /**
     * Enables the entry only for a usable slot and fills it with a number taken first from stored
     * settings and then from the SIM.
     */
    @SuppressLint("MissingPermission")
    private void updateMyPhoneNumberPref(final EditTextPreference pref, int simCardId) {
        // Multi-SIM devices enable the entry when the slot is active; single-SIM devices enable
        // only slot 0. For example, slot 1 on a single-SIM device stays disabled.
        pref.setEnabled((mIsMultiSimDevice && SubscriptionUtil.getInstance().isSimActive(simCardId))
                || (!mIsMultiSimDevice && simCardId == 0));

        // A number the user saved takes priority over the number reported by the SIM.
        String number = mSettings.getMyselfSimNumber(simCardId);
        if (TextUtils.isEmpty(number)) {
            number = SubscriptionUtil.getInstance().getSimNumber(simCardId);
        }
        // When both sources are empty, an info text replaces the summary and the edit field starts
        // blank.
        if (TextUtils.isEmpty(number)) {
            pref.setSummary(getString(
                    R.string.conversations_strings_settings_mms_group_sim_number_info_txt));
            pref.setText("");
        } else {
            pref.setSummary(number);
            pref.setText(number);
        }
    }

    /**
     * Removes a setting from a named category; a missing category or setting leaves the hierarchy
     * unchanged.
     */
    private static void removeSetting(PreferenceScreen root, String category, String setting) {
        PreferenceGroup cat = (PreferenceGroup) root.findPreference(category);
        if (cat != null) {
            Preference pref = cat.findPreference(setting);
            if (pref != null) {
                cat.removePreference(pref);
            }
        }
    }

    /**
     * Read reports can only be toggled while delivery reports are enabled; either way the checked
     * state mirrors MmsConfig and the summary explains whether the option is available.
     */
    private void updateReadReportSetting() {
        boolean deliveryReportsEnabled = MmsConfig.getDeliveryReportEnabled();

        int summary;
        SwitchPreference readReportPreference = (SwitchPreference) findPreference(
                "pref_key_mms_read_reports");
        // The checked value is applied even when the entry is disabled, so a disabled switch still
        // shows the configured state.
        final boolean sendPref = MmsConfig.getMmsReadReportEnabled();

        if (deliveryReportsEnabled) {
            summary = R.string.conversations_strings_settings_read_report_info_txt;
            readReportPreference.setEnabled(true);
        } else {
            summary = R.string.conversations_strings_settings_read_report_info_unavailable_txt;
            readReportPreference.setEnabled(false);
        }
        readReportPreference.setChecked(sendPref);
        readReportPreference.setSummary(getString(summary));
    }

    /**
     * Initialises the auto-retrieval and roaming switches, removing either one that
     * SettingsManager reports as not visible.
     */
    private void updateRoamingAndAutoDownload(final PreferenceScreen screen) {
        PreferenceGroup mmsCategoryPreference;

        mmsCategoryPreference = (PreferenceGroup) screen.findPreference(
                "pref_key_category_mms_settings");

        // With MMS disabled the category was already removed, so there is nothing to update.
        if (mmsCategoryPreference == null) {
            return;
        }

        SwitchPreference autoRetrievePreference = (SwitchPreference) this.findPreference(
                "pref_key_mms_auto_retrieval");

        SwitchPreference roamingRetrievalPreference = (SwitchPreference) this.findPreference(
                "pref_key_mms_retrieval_during_roaming");

        if (autoRetrievePreference != null) {
            // Visibility is decided per key by SettingsManager, and a hidden entry is removed from
            // the MMS category rather than disabled.
            if (mSettings.isPreferenceVisible("pref_key_mms_auto_retrieval")) {
                autoRetrievePreference.setChecked(mSettings.isMmsAutoRetrievalEnabled());
            } else {
                mmsCategoryPreference.removePreference(autoRetrievePreference);
            }
        }

        if (roamingRetrievalPreference != null) {
            if (mSettings.isPreferenceVisible("pref_key_mms_retrieval_during_roaming")) {
                // Roaming retrieval can only be changed while auto retrieval is on; for example,
                // turning auto retrieval off leaves the roaming switch greyed out with its stored
                // value.
                roamingRetrievalPreference.setEnabled(mSettings.isMmsAutoRetrievalEnabled());
                roamingRetrievalPreference.setChecked(mSettings.isMmsRetrievalDuringRoamingEnabled());
            } else {
                mmsCategoryPreference.removePreference(roamingRetrievalPreference);
            }
        }
    }

    /**
     * Every switch click is stored in SettingsManager under its key before the per-key handling,
     * then the click time is recorded and the superclass handles the click.
     */
    @Override
    public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen,
            final Preference preference) {
        String key = preference.getKey();
        if (preference instanceof SwitchPreference) {
            SwitchPreference switchPreference = (SwitchPreference) preference;
            // The checked state at this point is already the new value, so the stored value
            // follows the toggle.
            mSettings.putBooleanKey(switchPreference.getKey(), switchPreference.isChecked());
        }
        switch (key) {
            case "pref_key_geotag":
                // Opening the geotag dialog is skipped within 300 ms of the previous click so a
                // double tap does not open two dialogs.
                if (!isDoubleClick()) {
                    new GeotagSettingsDialog().show(getActivity());
                }
                break;
            // The sim1 and generic keys both open slot 0 and the sim2 key opens slot 1; the keys
            // come from the renaming done in onCreate.
            case "pref_key_sim1_messages":
            case "pref_key_sim_messages":
                startSimMessagesActivity(0);
                break;
            case "pref_key_sim2_messages":
                startSimMessagesActivity(1);
                break;
            // Toggling delivery reports changes whether read reports are available, so that entry
            // is recomputed when MMS is on.
            case "pref_key_delivery_reports" :
                // reset the state on the Send Read Report
                if (MmsConfig.getMmsEnabled()) {
                    updateReadReportSetting();
                }
                break;
            // The new auto-retrieval value is stored before updateRoamingAndAutoDownload reads it
            // to enable or disable the roaming switch.
            case "pref_key_mms_auto_retrieval":
                mSettings.putBooleanKey(key, ((SwitchPreference) preference).isChecked());
                updateRoamingAndAutoDownload(preferenceScreen);
                break;
            case "semc_pref_default_sms_app":
                // Launches the system default apps settings unless this click falls inside the
                // double-click window.
                if (!isDoubleClick()) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    getActivity().startActivityForResult(intent, 0);
                }
                break;
            case "pref_key_screen_sim1_settings":
            case "pref_key_screen_sim2_settings":
                // In day mode the SIM sub-screen's dialog window gets light status and navigation
                // bar flags, added to its existing flags.
                if (!ThemeUtil.isNightMode(getContext())) {
                    // use light status and navigation bars in the SIM settings dialog
                    View decorView = ((PreferenceScreen) preference).getDialog().getWindow().getDecorView();
                    decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                }
                break;
        }
        // Set after the switch, so isDoubleClick above compares against the previous click rather
        // than this one.
        mLastClickTime = System.currentTimeMillis();
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * A click within 300 ms of the previous handled click counts as a double click; for example,
     * clicks at 1000 and 1200 ms differ by 200, which is under 300.
     */
    private boolean isDoubleClick() {
        return System.currentTimeMillis() - mLastClickTime < 300L;
    }

    /**
     * Opens the SIM messages screen for one slot; SubscriptionUtil adds the slot index to the
     * intent.
     */
    private void startSimMessagesActivity(int simSlotIndex) {
        Intent simMessagesIntent = new Intent(getActivity(), SimMessagesActivity.class);
        SubscriptionUtil.getInstance()
                .addSimCardSlotIndexToIntent(simMessagesIntent, simSlotIndex);
        getActivity().startActivity(simMessagesIntent);
    }

    /**
     * Lets the default SMS app entry update its own title and summary from SettingsManager.
     */
    private void updateDefaultSmsAppSetting() {
        DefaultSmsAppPreference pref = (DefaultSmsAppPreference) findPreference(
                "semc_pref_default_sms_app");
        pref.refreshTitleAndSummary(mSettings);
    }

    /**
     * Resolves the key to a slot, the slot to a subscription id, reads that subscription's SMSC
     * and shows it in the entry with that key.
     */
    private void displaySmscAddress(String preferenceKey) {
        SubscriptionUtil subscriptionUtil = SubscriptionUtil.getInstance();

        int subscriptionId = subscriptionUtil.getSubscriptionIdFromSlotIndex(
                getSimSlotIndexForSmscKey(preferenceKey));
        String smscNumber = getSmscAddress(getContext(), subscriptionId);
        updateSmscPreference(preferenceKey, smscNumber);
    }

    /**
     * Returns the displayable SMSC for a subscription, or an info text when none is available.
     */
    private static String getSmscAddress(Context context, int subscriptionId) {
        String smsc = "";
        SettingsManager sm = SettingsManager.getInstance(context);
        // The address is only read when this app is the default SMS app; otherwise it stays empty
        // and the info text is shown.
        if (sm.mIsDefaultSmsApp) {
            smsc = SmsManager.getSmsManagerForSubscriptionId(subscriptionId).getSmscAddress();
        }
        if (TextUtils.isEmpty(smsc)) {
            // Show the info text to the user if smsc is empty.
            smsc = context.getString(
                    R.string.conversations_strings_settings_smsc_number_info_txt);
        } else {
            // Only the part before the first comma is kept, with one surrounding quote removed at
            // each end; for example "\"+123\",145" becomes "\"+123\"" and then "+123".
            String[] values = smsc.split(","); // Contains of "smsc String" + ",145"
            // An empty first part, as with a value starting with a comma, leaves the whole raw
            // string as the result.
            if (values[0].length() > 0) {
                if(values[0].indexOf("\"") == 0) {
                    values[0] = values[0].substring(1, values[0].length());
                }
                if(values[0].lastIndexOf("\"") == values[0].length() -1) {
                    values[0] = values[0].substring(0, values[0].length() - 1);
                }
                smsc = values[0]; // Only the smsc String should be given to view.
            }
        }
        return smsc;
    }

    /**
     * Writes the value into both the edit text and the summary of the entry with that key.
     */
    private void updateSmscPreference(CharSequence preferenceKey, String smsc) {
        EditTextPreference smscPref = (EditTextPreference) findPreference(preferenceKey);
        if (smscPref != null) {
            boolean enabled = smscPref.isEnabled();
            // Set the next values with disabled state.
            smscPref.setEnabled(false);
            smscPref.setText(smsc);
            smscPref.setSummary(smsc);

            // The earlier enabled state is restored, so read-only entries stay read-only.
            smscPref.setEnabled(enabled);
        }
    }

    /**
     * Handles SMSC edits by writing them to SmsManager and keeps the geotag summary and group
     * messaging entries in sync with their stored values.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {
        if (key.equals("pref_key_smsc_number") || key.equals("pref_key_sim1_smsc_number") ||
                key.equals("pref_key_sim2_smsc_number")) {

            final EditTextPreference smscPref = (EditTextPreference) findPreference(key);
            // Disabled entries are ignored, which covers both read-only SMSC entries and the
            // temporary disable in updateSmscPreference.
            if (smscPref != null && smscPref.isEnabled()) {
                String smsc = smscPref.getText().trim();
                // Blank input, including input that is only spaces, is not written.
                if (!TextUtils.isEmpty(smsc)) {
                    SubscriptionUtil subscriptionUtil = SubscriptionUtil.getInstance();
                    int subscriptionId = subscriptionUtil.getSubscriptionIdFromSlotIndex(
                            getSimSlotIndexForSmscKey(key));

                    // The trimmed value is wrapped in quotes and followed by ",145"; for example "
                    // +123 " becomes "\"+123\",145", the format getSmscAddress parses back.
                    String smscAddress = "\"" + smsc + "\",145";
                    boolean updated = false;
                    // The write is only attempted as the default SMS app; otherwise updated stays
                    // false and the error is logged.
                    if(SettingsManager.getInstance(getContext()).mIsDefaultSmsApp) {
                        updated = SmsManager.getSmsManagerForSubscriptionId(subscriptionId).setSmscAddress(smscAddress);
                    }
                    if(!updated) {
                        LogUtil.e("Error occurred on update smsc number in db");
                    }
                    // The entry is refreshed with the trimmed value whether or not the write
                    // succeeded.
                    updateSmscPreference(key, smsc);
                }
            }
        } else if ("pref_key_geotag".equals(key)) {
            // Updates the geotag summary; updateGeotagSummary does nothing when MMS is disabled.
            updateGeotagSummary(sharedPreferences, key);
        } else if (MmsConfig.getMmsEnabled()
                && ("pref_key_sim_1_number".equals(key)
                || "pref_key_sim_2_number".equals(key)
                || "pref_key_mms_group_conversation".equals(key))) {
            // Number and group conversation changes only matter when MMS is enabled, since these
            // entries are removed otherwise.
            updateGroupMessagingSettings();
        }
    }

    /**
     * Maps the stored geotag option to a summary text; a missing value counts as 0.
     */
    private void updateGeotagSummary(SharedPreferences sharedPreferences, String key) {
        if (!MmsConfig.getMmsEnabled() || sharedPreferences == null) {
            return;
        }

        int summary;
        int option = sharedPreferences.getInt(key, 0);
        // 0 selects the always text, 1 the never text, and any other value the ask-before text.
        switch (option) {
            case 0:
                summary = R.string.conversations_strings_settings_always_attach_geotagged_media_info_txt;
                break;
            case 1:
                summary = R.string.conversations_strings_settings_never_attach_geotagged_media_info_txt;
                break;
            default:
                summary = R.string.conversations_strings_settings_ask_before_attach_geotagged_media_info_txt;
                break;
        }
        Preference geotagPreference = findPreference("pref_key_geotag");
        geotagPreference.setSummary(getResources().getString(summary));
    }

    /**
     * Refreshes the default SMS app entry when a result arrives with request code 47834; other
     * results go straight to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 47834) {
            updateDefaultSmsAppSetting();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the sim2 SMSC key maps to slot 1; the sim1 key and the single-SIM generic key map to
     * slot 0.
     */
    private static int getSimSlotIndexForSmscKey(String smscKey) {
        return smscKey.equals("pref_key_sim2_smsc_number") ? 1
                : 0;
    }
}
