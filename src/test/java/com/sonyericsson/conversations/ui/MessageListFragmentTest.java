/*
 * Seeds the telephony provider with messages from one address, opens that conversation from the
 * list and checks the message list. sms() writes a row to an SMS box with a chosen status and read
 * flag. mms() builds an MMS by hand from a PDU row, a sender address row and a text part row. The
 * tests check bubble text, date headers and delivery ticks, and that opening marks the SMS read.
 * They also check that deleting two selected messages empties the SMS table and brings the editor
 * back, and that the new-message alert appears only for an SMS arriving while the conversation is
 * open.
 */
package com.sonyericsson.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.conversations.AppStart;
import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.R;
import com.velnenor.conversations.transaction.Phone;
import com.velnenor.conversations.transaction.SmsJobsTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * A conversation opened from the list shows its messages.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageListFragmentTest {

    private static final String ADDRESS = "+46701234567";

    private ContentResolver mResolver;

    @Before
    public void setUp() {
        // The app is prepared before each test, so every test inserts its messages into a prepared
        // app before the list launches.
        AppStart.prepare();
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * The box URI decides incoming or sent. A read value of 0 leaves the SMS unread for the
     * mark-as-read check.
     */
    private void sms(Uri box, String body, long date, int status, int read) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, ADDRESS);
        values.put(Telephony.Sms.BODY, body);
        values.put(Telephony.Sms.DATE, date);
        values.put(Telephony.Sms.READ, read);
        values.put(Telephony.Sms.STATUS, status);
        mResolver.insert(box, values);
    }

    private void mms(String text, long date) {
        ContentValues values = new ContentValues();
        // The MMS row is tied to the same thread as the SMS rows of ADDRESS, so all of them land
        // in one conversation.
        values.put(Telephony.Mms.THREAD_ID,
                Telephony.Threads.getOrCreateThreadId(RuntimeEnvironment.getApplication(), ADDRESS));
        // MMS dates are in seconds and SMS dates in milliseconds, hence the division: now - 2 000
        // 000 ms is stored as (now - 2 000 000) / 1000 s.
        values.put(Telephony.Mms.DATE, date / 1000);
        values.put(Telephony.Mms.READ, 1);
        values.put(Telephony.Mms.MESSAGE_TYPE, 132);
        values.put(Telephony.Mms.CONTENT_TYPE, "application/vnd.wap.multipart.related");
        long id = ContentUris.parseId(mResolver.insert(Telephony.Mms.Inbox.CONTENT_URI, values));
        values = new ContentValues();
        values.put(Telephony.Mms.Addr.ADDRESS, ADDRESS);
        values.put(Telephony.Mms.Addr.TYPE, 137);
        values.put(Telephony.Mms.Addr.CHARSET, 106);
        mResolver.insert(Uri.parse("content://mms/" + id + "/addr"), values);
        values = new ContentValues();
        values.put(Telephony.Mms.Part.CONTENT_TYPE, "text/plain");
        values.put(Telephony.Mms.Part.CHARSET, 106);
        values.put(Telephony.Mms.Part.CONTENT_LOCATION, "text_0.txt");
        values.put(Telephony.Mms.Part.TEXT, text);
        mResolver.insert(Uri.parse("content://mms/" + id + "/part"), values);
    }

    private static Activity openFirstConversation() {
        Activity activity = AppStart.launch(null);
        ListView conversations = (ListView) activity.findViewById(R.id.conversationlist_view);
        conversations.performItemClick(conversations.getChildAt(0), 0,
                conversations.getItemIdAtPosition(0));
        AppStart.settle(activity);
        return activity;
    }

    @Test
    public void openedConversationShowsItsSmsAndMmsWithDatesAndDeliveryStateAndIsRead() {
        long now = System.currentTimeMillis();
        // The test expects the rows in date order: the inbox SMS one hour back, the sent SMS 3 000
        // 000 ms back, then the MMS 2 000 000 ms back. Position 1 is therefore the sent SMS with
        // STATUS_COMPLETE.
        sms(Telephony.Sms.Inbox.CONTENT_URI, "Are you coming tonight?", now - 3_600_000L,
                Telephony.Sms.STATUS_NONE, 0);
        sms(Telephony.Sms.Sent.CONTENT_URI, "Yes, at eight", now - 3_000_000L,
                Telephony.Sms.STATUS_COMPLETE, 1);
        mms("Here is the map", now - 2_000_000L);

        Activity activity = openFirstConversation();

        List<String> texts = AppStart.screenTexts(activity);
        ListView messages = (ListView) activity.findViewById(R.id.message_list);
        assertEquals(texts.toString(), 3, messages.getCount());
        assertTrue(texts.toString(), texts.contains("Are you coming tonight?"));
        assertTrue(texts.toString(), texts.contains("Yes, at eight"));
        assertTrue(texts.toString(), texts.contains("Here is the map"));
        // Only the bubble at position 1, the completed sent SMS, may show the delivery tick, and
        // every visible bubble must have a non-empty date header.
        for (int i = 0; i < messages.getChildCount(); i++) {
            View bubble = messages.getChildAt(i);
            TextView date = (TextView) bubble.findViewById(R.id.message_item_header_text);
            assertTrue(texts.toString(), date.getText().length() > 0);
            boolean delivered = bubble.findViewById(R.id.message_item_delivery_tick_icon)
                    .getVisibility() == View.VISIBLE;
            assertEquals("tick of message " + i, i == 1, delivered);
        }
        // The inbox SMS was stored with read 0, so finding no unread rows shows that opening the
        // conversation marked it read.
        try (Cursor unread = mResolver.query(Telephony.Sms.CONTENT_URI, null, "read = 0", null,
                null)) {
            assertEquals(0, unread.getCount());
        }
    }

    @Test
    public void twoMessagesMarkedInSelectModeAreDeletedAndTheEditorComesBack() {
        long now = System.currentTimeMillis();
        sms(Telephony.Sms.Inbox.CONTENT_URI, "Are you coming tonight?", now - 3_600_000L,
                Telephony.Sms.STATUS_NONE, 1);
        sms(Telephony.Sms.Sent.CONTENT_URI, "Yes, at eight", now - 3_000_000L,
                Telephony.Sms.STATUS_COMPLETE, 1);
        Activity activity = openFirstConversation();
        ListView messages = (ListView) activity.findViewById(R.id.message_list);

        // Two long-clicks select both bubbles. While selecting, the editor is gone from the view
        // tree.
        messages.getChildAt(0).performLongClick();
        messages.getChildAt(1).performLongClick();
        AppStart.settle(activity);
        assertNull(activity.findViewById(R.id.conversation_edit_text));
        // Deleting must remove both SMS rows and bring the editor back.
        activity.getWindow().getDecorView().findViewById(R.id.menu_delete).performClick();
        AppStart.settle(activity);

        try (Cursor left = mResolver.query(Telephony.Sms.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, left.getCount());
        }
        assertTrue(activity.findViewById(R.id.conversation_edit_text).isShown());
    }

    @Test
    public void unreadLastMessageOpensWithoutAlertAndAnSmsArrivingWhileOpenAlerts() {
        // The app comes from Phone.start() here, and SmsJobsTest.deliverSms uses that app to
        // deliver an SMS while the conversation is open.
        ConversationsApp app = Phone.start();
        sms(Telephony.Sms.Inbox.CONTENT_URI, "Are you coming tonight?",
                System.currentTimeMillis() - 60_000L, Telephony.Sms.STATUS_NONE, 0);
        Activity activity = openFirstConversation();
        View alert = activity.findViewById(R.id.message_list_new_message_snackbar);
        // Opening a conversation whose last message is unread shows no alert.
        assertFalse(alert.isShown());

        SmsJobsTest.deliverSms(app, ADDRESS, "I'm outside");
        AppStart.settle(activity);

        assertTrue(alert.isShown());
    }
}
