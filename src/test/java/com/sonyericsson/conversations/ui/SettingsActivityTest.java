/*
 * Drives the settings screen along the path a user takes: the conversation list is launched, its
 * Settings menu item is clicked, and the started intent is used to build the settings activity,
 * whose fragment the tests then click. Switch changes are checked by opening the screen again, so
 * a change passes only if it was stored and not just shown. The tests also send an SMS through the
 * app's sender and read what the shadowed SmsManager recorded. Both static helpers are public so
 * other test classes can reach this screen and follow its entries.
 */
package com.sonyericsson.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.telephony.SmsManager;

import com.sonyericsson.conversations.AppStart;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.settings.SettingsManager;
import com.velnenor.conversations.transaction.Phone;
import com.velnenor.conversations.transaction.SmsMessageSender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The settings screen as the conversation list's menu opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Starts the app, picks Settings in the list's menu and opens the screen it starts.
     */
    public static SettingsFragment openSettings() {
        // Launched with no intent; the settings screen can only be reached through this activity's
        // menu, so it has to exist first.
        Activity list = AppStart.launch(null);
        shadowOf(list).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(list).getNextStartedActivity();
        // Fails here if the menu started something other than the settings activity, before the
        // intent is used to build it.
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records started activities but does not run them, so the recorded intent is
        // handed to buildActivity, and setup() runs create, start and resume so the fragment
        // exists.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        AppStart.settle(settings);
        // The cast fails if the activity hosts anything other than a SettingsFragment in its
        // content view.
        return (SettingsFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content);
    }

    /**
     * Clicks the entry with the given key as the user would and returns the intent it started,
     * if any.
     */
    public static Intent click(PreferenceFragment fragment, String key) {
        // findPreference returns null for an unknown key, so a mistyped key fails on the next
        // line.
        Preference preference = fragment.findPreference(key);
        // performClick runs the preference's own click handling, as a tap would: it toggles a
        // switch or opens its dialog or intent.
        preference.performClick(fragment.getPreferenceScreen());
        AppStart.settle(fragment.getActivity());
        // getNextStartedActivity takes the intent off the queue, so each click reports only what
        // it started itself, or null if it started nothing.
        return shadowOf(fragment.getActivity()).getNextStartedActivity();
    }

    @Test
    public void characterConversionTurnedOnIsKeptAndAppliedToAnSmsSentAfterwards()
            throws Exception {
        SettingsFragment fragment = openSettings();

        click(fragment, "semc_pref_key_character_conversion");

        // openSettings builds a new activity, so the switch reads as checked only if the click was
        // persisted.
        assertTrue(((SwitchPreference) openSettings()
                .findPreference("semc_pref_key_character_conversion")).isChecked());
        // With conversion on, the backtick in "Let`s meet" reaches the radio as an apostrophe.
        assertEquals("Let's meet", sendSms(fragment, "Let`s meet").getText());
    }

    @Test
    public void deliveryReportsTurnedOffStayOffAndTheNextSmsAsksForNone() throws Exception {
        Phone.start();
        SettingsFragment fragment = openSettings();

        // Delivery reports start out on, so this one click turns them off.
        click(fragment, "pref_key_delivery_reports");

        fragment = openSettings();
        assertFalse(((SwitchPreference) fragment.findPreference("pref_key_delivery_reports"))
                .isChecked());
        // A null delivery intent means the send asked for no report.
        assertNull(sendSms(fragment, "No report").getDeliveryIntent());
        // A second click on the reopened screen turns reports back on, and the next send carries a
        // delivery intent.
        click(fragment, "pref_key_delivery_reports");
        assertNotNull(sendSms(fragment, "With report").getDeliveryIntent());
    }

    /** Sends an SMS on the SIM and returns what went to the radio. */
    private static ShadowSmsManager.TextSmsParams sendSms(SettingsFragment fragment, String text)
            throws Exception {
        // The last constructor argument matches the subscription id queried below, so that
        // SmsManager's shadow is the one that records this send.
        new SmsMessageSender(fragment.getActivity(), new String[] {"+46701234567"}, text, 1)
                .sendMessage(0);
        // Only the most recent send is kept, so this returns the message this call just sent.
        return shadowOf(SmsManager.getSmsManagerForSubscriptionId(1))
                .getLastSentTextMessageParams();
    }

    @Test
    public void geotagChoiceIsStoredAndShownAsTheSummary() {
        SettingsFragment fragment = openSettings();

        click(fragment, "pref_key_geotag");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Position 1 is the dialog's second entry; its id is also passed as 1.
        dialog.getListView().performItemClick(null, 1, 1);
        AppStart.settle(fragment.getActivity());

        // Picking an entry is enough to close the dialog.
        assertFalse(dialog.isShowing());
        // The stored value equals the picked position, 1.
        assertEquals(1, SettingsManager.getInstance(fragment.getActivity()).getGeoTagSettingValue());
        assertEquals(fragment.getString(
                R.string.conversations_strings_settings_never_attach_geotagged_media_info_txt),
                fragment.findPreference("pref_key_geotag").getSummary().toString());
    }

    @Test
    public void defaultSmsAppEntryNamesTheAppAndOpensTheDefaultAppsScreen() {
        SettingsFragment fragment = openSettings();
        Preference entry = fragment.findPreference("semc_pref_default_sms_app");

        // The entry's title is the app's own name.
        assertEquals(fragment.getString(R.string.app_name), entry.getTitle().toString());
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS,
                click(fragment, "semc_pref_default_sms_app").getAction());
    }

    @Test
    public void notificationEntryOpensTheAppsNotificationSettings() {
        SettingsFragment fragment = openSettings();

        Intent intent = click(fragment, "pref_key_notifications_settings");

        assertNotNull(intent);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        // The package extra carries this app's package, so the system screen opens on this app's
        // notification settings.
        assertEquals(fragment.getActivity().getPackageName(),
                intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
