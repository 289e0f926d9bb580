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
        Uri uri = send(app, "Hello there");
        ShadowSmsManager.TextSmsParams sent = lastSent();
        assertEquals("+15551234567", sent.getDestinationAddress());
        assertEquals("Hello there", sent.getText());
        // The radio reports the message as sent.
        app.sendOrderedBroadcast(shadowOf(sent.getSentIntent()).getSavedIntent(), null, null,
                null, Activity.RESULT_OK, null, null);
        // Runs the sent-intent receiver on the main looper before any services it started are run.
        shadowOf(Looper.getMainLooper()).idle();
        Phone.runStartedServices(app, SmsReceiverService.class);

        // The sent box is looked up by the _ID of the row that was prepared before sending, so the
        // test checks that this same row moved.
        Phone.await(() -> Phone.count(app, Telephony.Sms.Sent.CONTENT_URI,
                Telephony.Sms._ID + " = ?", uri.getLastPathSegment()) == 1, "the sent box");
    }

    @Test
    public void failedDeliveryReportMarksSmsFailedAndUnread() throws Exception {
        ConversationsApp app = Phone.start();
        Uri uri = send(app, "Are you there?");
        // The network reports a permanent error (0x41) for the delivery.
        Intent report = new Intent(shadowOf(lastSent().getDeliveryIntent()).getSavedIntent())
                .putExtra("pdu", statusReportPdu("+15551234567", 0x41))
                .putExtra("format", SmsMessage.FORMAT_3GPP);
        // The intent is the one saved in the delivery PendingIntent, with the report PDU and
        // format added as extras.
        app.sendBroadcast(report);
        shadowOf(Looper.getMainLooper()).idle();
        Phone.runStartedServices(app, SmsReceiverService.class);

        // A failed delivery must leave the message both marked failed and unread.
        Phone.await(() -> Phone.count(app, uri, Telephony.Sms.STATUS + " = ? AND "
                + Telephony.Sms.READ + " = 0", String.valueOf(Telephony.Sms.STATUS_FAILED)) == 1,
                "the failed status");
    }

    /**
     * Returns the URI of the row that was created before the send, which the tests use to find the
     * message again.
     */
    private static Uri send(ConversationsApp app, String text) throws Exception {
        SmsMessageSender sender = new SmsMessageSender(app, new String[] {"+15551234567"},
                text, Phone.SUB_ID);
        Uri uri = sender.prepareForSendMessage();
        sender.sendMessage(-1);
        return uri;
    }

    /**
     * Only sees sends made through the manager for SUB_ID.
     */
    private static ShadowSmsManager.TextSmsParams lastSent() {
        return shadowOf(SmsManager.getSmsManagerForSubscriptionId(Phone.SUB_ID))
                .getLastSentTextMessageParams();
    }

    @Test
    public void deliveredSmsIsStoredInInbox() {
        ConversationsApp app = Phone.start();
        deliverSms(app, "+15557654321", "Hi from afar");

        Phone.await(() -> Phone.count(app, Telephony.Sms.Inbox.CONTENT_URI,
                Telephony.Sms.ADDRESS + " = ? AND " + Telephony.Sms.BODY + " = ?",
                "+15557654321", "Hi from afar") == 1, "the inbox");
    }

    /** An SMS-STATUS-REPORT PDU about a message to the recipient, with the given status. */
    private static byte[] statusReportPdu(String recipient, int status) {
        byte[] submit = SmsMessage.getSubmitPdu(null, recipient, "x", false).encodedMessage;
        // Byte 2 of the SUBMIT PDU is the address length in digits, byte 3 its type, and the
        // digits follow packed two to an octet, rounding up. For "+15551234567" that is 11 digits,
        // giving (11 + 1) / 2 = 6 octets, so addressEnd = 10.
        int addressEnd = 3 + 1 + (submit[2] + 1) / 2;
        byte[] time = {0x42, 0x10, 0x21, 0x21, 0x43, 0x65, 0x00};
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        report.write(0x00); // no service centre address
        report.write(0x02); // SMS-STATUS-REPORT
        report.write(0x00); // message reference
        // Copies the length, type and digit octets, bytes 2 to 9 for an 11-digit number, as the
        // recipient address.
        report.write(submit, 2, addressEnd - 2);
        report.write(time, 0, 7); // service centre time stamp
        report.write(time, 0, 7); // discharge time
        // The status octet is last, after the two time stamps.
        report.write(status);
        return report.toByteArray();
    }

    /**
     * The network delivers an SMS from the sender to the phone's SIM, as the system hands it to
     * the default SMS app; the receiver's service runs.
     */
    public static void deliverSms(ConversationsApp app, String from, String text) {
        // One PDU in "pdus", with format and subscription extras set so the message is taken as
        // received on SUB_ID.
        Intent deliver = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", new Object[] {deliverPdu(from, text)})
                .putExtra("format", SmsMessage.FORMAT_3GPP)
                .putExtra("subscription", Phone.SUB_ID);
        // Sent to PrivilegedSmsReceiver with BROADCAST_SMS granted.
        Phone.broadcast(app, deliver, PrivilegedSmsReceiver.class,
                Manifest.permission.BROADCAST_SMS);
        Phone.runStartedServices(app, SmsReceiverService.class);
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
        // In SMS-DELIVER the seven-octet service centre time stamp comes after the coding and
        // before the user data.
        deliver.write(new byte[] {0x42, 0x10, 0x21, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        // Everything after the coding, from the user data length on, is copied unchanged.
        deliver.write(submit, addressEnd + 2, submit.length - addressEnd - 2);
        return deliver.toByteArray();
    }
}
