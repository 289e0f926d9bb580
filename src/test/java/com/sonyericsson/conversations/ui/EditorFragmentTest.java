/*
 * Drives the composer end to end. An inbox SMS is inserted so the conversation list has a row,
 * that row is opened, text is typed and a send button clicked. The SMS manager shadow of the
 * chosen subscription then shows what was sent. reportSent completes the loop by firing the sent
 * PendingIntent and running the SmsReceiverService it starts, after which the message must show
 * without its sending status. Other tests cover the disabled send button, a second SIM and a new
 * conversation to a typed number, with AppStart.settle after each UI step.
 */
package com.sonyericsson.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.ex.chips.RecipientEditTextView;
import com.sonyericsson.conversations.AppStart;
import com.sonyericsson.conversations.R;
import com.velnenor.conversations.transaction.SmsReceiverService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Writing and sending SMS in the composer.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorFragmentTest {

    /**
     * Sender of the seeded SMS, and so the recipient a reply in that conversation is expected to
     * go to.
     */
    private static final String ADDRESS = "+46701234567";

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
    }

    private void receivedSms() {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, ADDRESS);
        values.put(Telephony.Sms.BODY, "Lunch?");
        // Dated one minute (60 000 ms) back and stored as already read.
        values.put(Telephony.Sms.DATE, System.currentTimeMillis() - 60_000L);
        values.put(Telephony.Sms.READ, 1);
        mApp.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
    }

    /**
     * Order matters: the SMS is inserted after AppStart.prepare() and before the list launches, so
     * row 0 is that conversation. The click on row 0 opens it in the same activity.
     */
    private Activity openFirstConversation() {
        AppStart.prepare();
        receivedSms();
        Activity activity = AppStart.launch(null);
        ListView conversations = (ListView) activity.findViewById(R.id.conversationlist_view);
        conversations.performItemClick(conversations.getChildAt(0), 0,
                conversations.getItemIdAtPosition(0));
        AppStart.settle(activity);
        return activity;
    }

    /**
     * Returns null when nothing was sent on that subscription; emptyMessageIsNotSent and
     * secondSimButtonSendsOnTheSecondSim rely on this.
     */
    private static ShadowSmsManager.TextSmsParams lastSent(int subscriptionId) {
        return shadowOf(SmsManager.getSmsManagerForSubscriptionId(subscriptionId))
                .getLastSentTextMessageParams();
    }

    /**
     * The radio reports the SMS sent; the service the report starts moves it to the sent box.
     */
    private void reportSent(Activity activity, ShadowSmsManager.TextSmsParams sent)
            throws Exception {
        // Firing the sent intent with RESULT_OK reports success, and idling the main looper
        // delivers it to its receiver, which starts a service.
        sent.getSentIntent().send(activity, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent service;
        // Robolectric only records started services, so the queue is drained. Each
        // SmsReceiverService intent is run by hand with create and one start command, and any
        // other service intent is dropped.
        while ((service = shadowOf(mApp).getNextStartedService()) != null) {
            if (SmsReceiverService.class.getName().equals(service.getComponent().getClassName())) {
                Robolectric.buildService(SmsReceiverService.class, service).create()
                        .startCommand(0, 1);
            }
        }
        AppStart.settle(activity);
    }

    @Test
    public void typedSmsIsCountedSentAndShownInTheList() throws Exception {
        Activity activity = openFirstConversation();
        EditText body = (EditText) activity.findViewById(R.id.conversation_edit_text);
        TextView counter = (TextView) activity.findViewById(R.id.conversation_message_indicator);
        // 150 'a' characters: the char array starts as 150 NUL characters, each replaced by 'a'.
        String text = new String(new char[150]).replace('\0', 'a');

        body.setText(text);
        AppStart.settle(activity);
        // The expected 10 equals 160 minus 150, the room left in one GSM 7-bit SMS after 150 plain
        // characters.
        assertEquals("10", counter.getText().toString());
        activity.findViewById(R.id.conversation_send_button).performClick();
        AppStart.settle(activity);

        ShadowSmsManager.TextSmsParams sent =
                lastSent(SubscriptionManager.getDefaultSmsSubscriptionId());
        assertEquals(ADDRESS, sent.getDestinationAddress());
        assertEquals(text, sent.getText());
        // Sending clears the editor.
        assertEquals("", body.getText().toString());
        reportSent(activity, sent);
        List<String> texts = AppStart.screenTexts(activity);
        assertTrue(texts.toString(), texts.contains(text));
        // After the sent report the text is in the list, and no bubble still shows the sending
        // status.
        assertFalse(texts.toString(), texts.contains(activity.getString(
                R.string.conversations_strings_message_details_status_sending_txt)));
    }

    @Test
    public void emptyMessageIsNotSent() {
        Activity activity = openFirstConversation();

        // performClick still runs the click listener of a disabled view. The toast checked below
        // therefore comes from the send handler refusing the empty body.
        assertFalse(activity.findViewById(R.id.conversation_send_button).isEnabled());
        activity.findViewById(R.id.conversation_send_button).performClick();
        AppStart.settle(activity);

        assertNull(lastSent(SubscriptionManager.getDefaultSmsSubscriptionId()));
        assertEquals(activity.getString(R.string.conversation_strings_cannot_send_empty_message_txt),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void secondSimButtonSendsOnTheSecondSim() {
        ShadowSubscriptionManager subscriptions =
                shadowOf(mApp.getSystemService(SubscriptionManager.class));
        // Two active subscriptions, ids 1 and 2 in slots 0 and 1, are set before the conversation
        // opens. The second send button must then use subscription 2 only.
        subscriptions.setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1)
                        .setSimSlotIndex(0).buildSubscriptionInfo(),
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(2)
                        .setSimSlotIndex(1).buildSubscriptionInfo());
        Activity activity = openFirstConversation();

        ((EditText) activity.findViewById(R.id.conversation_edit_text)).setText("From work");
        AppStart.settle(activity);
        activity.findViewById(R.id.conversation_send_button2).performClick();
        AppStart.settle(activity);

        assertNull(lastSent(1));
        assertEquals("From work", lastSent(2).getText());
    }

    @Test
    public void newMessageGoesToTheTypedNumber() {
        AppStart.prepare();
        Activity activity = AppStart.launch(null);
        activity.findViewById(R.id.floating_button_new_conversation).performClick();
        AppStart.settle(activity);

        RecipientEditTextView recipients =
                (RecipientEditTextView) activity.findViewById(R.id.recipient_view);
        // The comma ends the typed entry, so the number becomes a recipient before the body is
        // written.
        recipients.append("0709998877");
        recipients.append(",");
        ((EditText) activity.findViewById(R.id.conversation_edit_text)).setText("Hi, new number");
        AppStart.settle(activity);
        activity.findViewById(R.id.conversation_send_button).performClick();
        AppStart.settle(activity);

        ShadowSmsManager.TextSmsParams sent =
                lastSent(SubscriptionManager.getDefaultSmsSubscriptionId());
        assertEquals("0709998877", sent.getDestinationAddress());
        assertEquals("Hi, new number", sent.getText());
        // The new message shows in the opened conversation even without a sent report.
        List<String> texts = AppStart.screenTexts(activity);
        assertTrue(texts.toString(), texts.contains("Hi, new number"));
    }
}
