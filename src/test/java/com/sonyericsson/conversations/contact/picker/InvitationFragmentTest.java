/*
 * Runs a group chat end to end on Robolectric. It enables the RCS property, registers
 * RcsLogProvider, writes provisioning values and stores two contacts with RCS contact rows. It
 * then opens the group-conversation menu, drives the picker activity built from the requested
 * intent, and hands its result back. Finally it types and sends a message. The asserts read the
 * RCS log: there must be one group chat containing both numbers, and a message stored under that
 * chat's id.
 */
package com.sonyericsson.conversations.contact.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.garvivan.services.rcs.RcsLogProvider;
import com.garvivan.services.rcs.RcsServiceControl;
import com.garvivan.services.rcs.chat.ChatLog;
import com.sonyericsson.conversations.AppStart;
import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.recipientlist.RecipientEditorFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * A group chat started from the conversation list: the contacts picked in the app's picker
 * become the group, whose conversation opens and takes the message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc240")
public class InvitationFragmentTest {

    private static void storeRcsContact(ConversationsApp app, String name, String number) {
        // The contact is stored through the helper of RecipientEditorFragmentTest. A row with the
        // same number is then added to the RCS log provider's "contact" table.
        RecipientEditorFragmentTest.storeContact(app, name, number);
        ContentValues rcs = new ContentValues();
        rcs.put("contact", number);
        app.getContentResolver().insert(RcsLogProvider.uri("contact"), rcs);
    }

    /**
     * Polls up to 200 times. Each round advances the main looper by 50 ms and sleeps 25 ms of real
     * time so other threads can progress. That is at most about 5 s of real waiting. If the
     * condition is still false, the test fails with the given description.
     */
    private static void await(BooleanSupplier condition, String what) throws Exception {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        assertTrue("waited in vain for " + what, condition.getAsBoolean());
    }

    @Test
    public void pickedContactsMakeAGroupChatThatTakesTheMessage() throws Exception {
        // The device's RCS service runs.
        ShadowSystemProperties.override("ro.somc.rcs_tapi", "true");
        // Registering the provider under its authority lets both the app's and the test's resolver
        // calls on RcsLogProvider URIs reach it.
        Robolectric.setupContentProvider(RcsLogProvider.class, RcsLogProvider.AUTHORITY);
        ConversationsApp app = AppStart.prepare();
        // Sets this device's number, a 10-participant limit and a 1000-character message limit.
        // commit() writes synchronously, so the values are stored before the activity launches.
        RcsServiceControl.getProvisioning(app).edit()
                .putString("my_contact_id", "+46700000000")
                .putInt("group_chat_max_participants", 10)
                .putInt("group_chat_message_max_length", 1000).commit();
        storeRcsContact(app, "Karin Lind", "+46701112233");
        storeRcsContact(app, "Olle Berg", "+46704445566");
        Activity activity = AppStart.launch(null);

        shadowOf(activity).clickMenuItem(R.id.menu_new_group_conversation);
        AppStart.settle(activity);
        // The menu item only records an activity started for result. The test builds the picker
        // itself from that intent, and later passes its result back.
        ShadowActivity.IntentForResult request =
                shadowOf(activity).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(PickJoynContactsActivity.class,
                request.intent).setup().get();
        ListView contacts = ((PickJoynContactsActivity) picker).getListView();
        // The picker's list fills asynchronously, so this waits until both stored contacts are
        // listed.
        await(() -> contacts.getAdapter().getCount() == 2, "the contacts to pick");
        AppStart.settle(picker);
        // The rows exist as child views only after settle has laid out the list. Clicking both
        // picks both contacts.
        contacts.getChildAt(0).performClick();
        contacts.getChildAt(1).performClick();
        shadowOf(picker).clickMenuItem(1 /* done */);
        // Delivers the picker's result code and intent to the conversation list, as the system
        // would on return.
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        AppStart.settle(activity);

        ((EditText) activity.findViewById(R.id.conversation_edit_text)).setText("Lunch at noon?");
        AppStart.settle(activity);
        activity.findViewById(R.id.conversation_send_button).performClick();
        AppStart.settle(activity);

        try (Cursor group = app.getContentResolver().query(RcsLogProvider.uri("groupchat"),
                new String[] {"chat_id", "participants"}, null, null, null)) {
            // Exactly one group chat must have been created.
            assertEquals(1, group.getCount());
            group.moveToFirst();
            // The participants column must contain both picked numbers. On failure, the column
            // value is shown as the message.
            assertTrue(group.getString(1), group.getString(1).contains("+46701112233")
                    && group.getString(1).contains("+46704445566"));
            // The sent text is looked up by the chat id of the group row found above.
            try (Cursor message = app.getContentResolver().query(ChatLog.Message.CONTENT_URI,
                    new String[] {"content"}, "chat_id = ?", new String[] {group.getString(0)},
                    null)) {
                assertTrue(message.moveToFirst());
                assertEquals("Lunch at noon?", message.getString(0));
            }
        }
    }
}
