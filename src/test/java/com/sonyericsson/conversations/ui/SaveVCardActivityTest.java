/*
 * Receives an MMS carrying a vCard attachment, opens its conversation and picks save from the
 * vCard bubble's context menu. It then runs the SaveVCardActivity this starts until it finishes. A
 * well-formed card must show its name in the bubble, end up in the contacts provider with its
 * phone number and give the saved toast. A malformed card must create no raw contact and give the
 * save error toast.
 */
package com.sonyericsson.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sonyericsson.conversations.AppStart;
import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.util.MessageActionsControllerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * A contact received as vCard in an MMS: its name in the bubble, saved from the bubble's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveVCardActivityTest {

    private ConversationsApp mApp;

    @Before
    public void setUp() {
        mApp = AppStart.prepare();
    }

    /** Stores an MMS with a text and the vCard as attachment, received from +46708888888. */
    private void receiveVCard(String vCard) throws Exception {
        MessageActionsControllerTest.receiveMms(mApp, "+46708888888", "Her number", "text/x-vCard",
                "contact.vcf", vCard.getBytes(StandardCharsets.UTF_8));
    }

    /** Opens the conversation, saves the vCard from its bubble's menu and runs the save screen. */
    private Activity openAndSaveVCard() {
        Activity list = AppStart.launch(null);
        ListView conversations = (ListView) list.findViewById(R.id.conversationlist_view);
        conversations.performItemClick(conversations.getChildAt(0), 0,
                conversations.getItemIdAtPosition(0));
        AppStart.settle(list);
        // No contacts app is installed to view vCards.
        shadowOf(mApp).checkActivities(true);
        // The menu is built from the view that MessageActionsControllerTest.taggedWith finds for
        // the vCard type, and the save item is then performed as if chosen.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        MessageActionsControllerTest.taggedWith(list.getWindow().getDecorView(),
                "text/x-vCard").createContextMenu(menu);
        menu.performIdentifierAction(1008 /* save */, 0);
        AppStart.settle(list);

        Intent save = shadowOf(list).getNextStartedActivity();
        assertEquals(SaveVCardActivity.class.getName(), save.getComponent().getClassName());
        // SaveVCardActivity is run from the recorded intent and must finish by itself. The
        // conversation list is returned, not the save screen, so callers can check the bubble.
        Activity saving = Robolectric.buildActivity(SaveVCardActivity.class, save).setup().get();
        AppStart.settle(saving);
        assertTrue(saving.isFinishing());
        return list;
    }

    private Cursor savedPhones() {
        return mApp.getContentResolver().query(Phone.CONTENT_URI,
                new String[] {Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, null);
    }

    @Test
    public void receivedVCardShowsItsNameAndIsSavedAsAContact() throws Exception {
        // N lists the family name before the given name, so Lind;Karin becomes the display name
        // Karin Lind, and the TEL line gives the stored number.
        receiveVCard("BEGIN:VCARD\r\nVERSION:2.1\r\nN:Lind;Karin;;;\r\n"
                + "TEL;CELL:+46701112233\r\nEND:VCARD\r\n");

        Activity list = openAndSaveVCard();

        List<String> texts = AppStart.screenTexts(list);
        assertTrue(texts.toString(), texts.contains("Karin Lind"));
        try (Cursor c = savedPhones()) {
            assertTrue(c.moveToFirst());
            assertEquals("Karin Lind", c.getString(0));
            assertEquals("+46701112233", c.getString(1));
        }
        assertEquals(mApp.getString(R.string.conversations_strings_action_messagecontent_saved_txt),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void brokenVCardIsNotSaved() throws Exception {
        // Unlike the first card, this one has no END:VCARD line and its TEL line has no type.
        receiveVCard("BEGIN:VCARD\r\nVERSION:2.1\r\nN:Lind;Karin;;;\r\nTEL:+46701112233\r\n");

        openAndSaveVCard();

        try (Cursor c = mApp.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                null, null, null, null)) {
            // No row at all in RawContacts, not just no phone number.
            assertFalse(c.moveToFirst());
        }
        assertEquals(mApp.getString(
                R.string.conversations_strings_action_messagecontent_save_error_txt),
                ShadowToast.getTextOfLatestToast());
    }
}
