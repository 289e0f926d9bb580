package com.velnenor.conversations.transaction;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.sonyericsson.conversations.ConversationsApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SmsJobsTest {

    @Test
    public void sentSmsMovesToSentBox() throws Exception {
        ConversationsApp app = Phone.start();
        SmsMessageSender sender = new SmsMessageSender(app, new String[] {"+15551234567"},
                "Hello there", Phone.SUB_ID);
        Uri uri = sender.prepareForSendMessage();
        sender.sendMessage(-1);

        ShadowSmsManager.TextSmsParams sent = shadowOf(
                SmsManager.getSmsManagerForSubscriptionId(Phone.SUB_ID))
                .getLastSentTextMessageParams();
        assertEquals("+15551234567", sent.getDestinationAddress());
        assertEquals("Hello there", sent.getText());
        // The radio reports the message as sent.
        app.sendOrderedBroadcast(shadowOf(sent.getSentIntent()).getSavedIntent(), null, null,
                null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        Phone.runStartedServices(app, SmsReceiverService.class);

        Phone.await(() -> Phone.count(app, Telephony.Sms.Sent.CONTENT_URI,
                Telephony.Sms._ID + " = ?", uri.getLastPathSegment()) == 1, "the sent box");
    }

    @Test
    public void deliveredSmsIsStoredInInbox() {
        ConversationsApp app = Phone.start();
        Intent deliver = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", new Object[] {deliverPdu("+15557654321", "Hi from afar")})
                .putExtra("format", SmsMessage.FORMAT_3GPP)
                .putExtra("subscription", Phone.SUB_ID);
        Phone.broadcast(app, deliver, PrivilegedSmsReceiver.class,
                Manifest.permission.BROADCAST_SMS);
        Phone.runStartedServices(app, SmsReceiverService.class);

        Phone.await(() -> Phone.count(app, Telephony.Sms.Inbox.CONTENT_URI,
                Telephony.Sms.ADDRESS + " = ? AND " + Telephony.Sms.BODY + " = ?",
                "+15557654321", "Hi from afar") == 1, "the inbox");
    }

    /**
     * An SMS-DELIVER PDU from the sender, made of the framework's SMS-SUBMIT PDU to that address:
     * the same address, protocol id, coding and user data, with a service centre time stamp.
     */
    private static byte[] deliverPdu(String from, String text) {
        byte[] submit = SmsMessage.getSubmitPdu(null, from, text, false).encodedMessage;
        // SUBMIT: first octet, message reference, address (length in digits, type, digits).
        int addressEnd = 3 + 1 + (submit[2] + 1) / 2;
        ByteArrayOutputStream deliver = new ByteArrayOutputStream();
        deliver.write(0x00); // no service centre address
        deliver.write(0x04); // SMS-DELIVER, no more messages to send
        deliver.write(submit, 2, addressEnd - 2);
        deliver.write(submit, addressEnd, 2); // protocol id, data coding
        deliver.write(new byte[] {0x42, 0x10, 0x21, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        deliver.write(submit, addressEnd + 2, submit.length - addressEnd - 2);
        return deliver.toByteArray();
    }
}
