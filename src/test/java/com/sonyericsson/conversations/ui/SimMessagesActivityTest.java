/*
 * Puts one message in the first SIM's message store, then reaches the SIM messages screen through
 * the settings screen's entry, reusing SettingsActivityTest's helpers. The tests check that the
 * message is listed, copied and deleted through its long-press menu. setUp registers one active
 * subscription before AppStart.prepare and fills the store before the screen is built, so the list
 * loads with the message already there. The helpers read the list view, count the rows at a
 * content URI and pick menu items by their shown title.
 */
package com.sonyericsson.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SubscriptionManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sonyericsson.conversations.AppStart;
import com.sonyericsson.conversations.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/**
 * The SIM card's messages as the settings screen opens them: listed, copied to the phone and
 * deleted from the SIM.
 */
@RunWith(RobolectricTestRunner.class)
public class SimMessagesActivityTest {

    private ContentResolver mResolver;

    private Activity mActivity;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // One active subscription, id 1 in slot 0, so the app sees a SIM card to read.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0)
                        .buildSubscriptionInfo());
        AppStart.prepare();
        mResolver = app.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("index_on_icc", "3");
        values.put(Telephony.Sms.ADDRESS, "+46701234567");
        values.put(Telephony.Sms.BODY, "Meeting moved to ten");
        values.put(Telephony.Sms.DATE, 1_000_000_000_000L);
        values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX);
        // Inserted through the same URI the tests count below, so the screen starts with exactly
        // this one row.
        mResolver.insert(SimMessageListFragment.ICC_PHONE_ID_SIM1_URI, values);

        // The screen is reached through the settings entry and not built directly, so the link to
        // it is covered too.
        Intent intent = SettingsActivityTest.click(SettingsActivityTest.openSettings(),
                "pref_key_sim_messages");
        assertEquals(SimMessagesActivity.class.getName(), intent.getComponent().getClassName());
        mActivity = Robolectric.buildActivity(SimMessagesActivity.class, intent).setup().get();
        AppStart.settle(mActivity);
    }

    private ListView list() {
        return (ListView) mActivity.findViewById(R.id.sim_message_list);
    }

    private int count(Uri uri) {
        // With no selection, this counts every row at the URI; try-with-resources closes the
        // cursor even if getCount throws.
        try (Cursor c = mResolver.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Long-presses the message and picks the context menu item with the given title.
     */
    private void choose(int titleResId) {
        // Only the first row is long-pressed; setUp puts exactly one message on the SIM.
        list().getChildAt(0).performLongClick();
        AppStart.settle(mActivity);
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        // Items are matched by their shown title, the string resource's text. If no title matches,
        // nothing is clicked, and the test fails on its later asserts.
        for (int i = 0; i < items.getCount(); i++) {
            if (mActivity.getString(titleResId).equals(
                    ((MenuItem) items.getItem(i)).getTitle().toString())) {
                menu.getListView().performItemClick(null, i, items.getItemId(i));
            }
        }
        AppStart.settle(mActivity);
    }

    @Test
    public void messagesOnTheSimAreListed() {
        assertEquals(View.VISIBLE, list().getVisibility());
        assertEquals(1, list().getCount());
        // On failure, the message lists every text on the screen.
        assertTrue(AppStart.screenTexts(mActivity).toString(),
                AppStart.screenTexts(mActivity).contains("Meeting moved to ten"));
    }

    @Test
    public void copiedMessageIsInThePhonesInbox() {
        choose(R.string.conversations_strings_action_message_copy_txt);

        try (Cursor c = mResolver.query(Telephony.Sms.Inbox.CONTENT_URI, null,
                Telephony.Sms.BODY + " = ?", new String[] {"Meeting moved to ten"}, null)) {
            assertEquals(1, c.getCount());
        }
        // Copying leaves the SIM's own copy in place, so the SIM still holds one row.
        assertEquals(1, count(SimMessageListFragment.ICC_PHONE_ID_SIM1_URI));
    }

    @Test
    public void deletedMessageLeavesTheSim() {
        choose(R.string.conversations_strings_action_message_delete_txt);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle(mActivity);

        assertEquals(0, count(SimMessageListFragment.ICC_PHONE_ID_SIM1_URI));
        // With no messages left, the list gives way to the empty text.
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.sim_empty_text).getVisibility());
    }
}
