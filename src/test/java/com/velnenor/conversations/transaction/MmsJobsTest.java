/*
 * Drives MMS sending and downloading end to end under Robolectric. Phone.start gives the app its
 * SIM and the default SMS role, and MmscStandIn answers as the MMS server and records each PDU it
 * gets. Each test feeds the app a draft or a WAP push and runs the services the app started. It
 * hands over an MMS network when one is requested, then polls the provider tables until the
 * message reaches the expected box. Started services never run on their own here, so each step
 * that starts one must be followed by runStartedServices.
 */
package com.velnenor.conversations.transaction;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.provider.Telephony.MmsSms.PendingMessages;
import android.telephony.SubscriptionManager;

import com.android.mmsc.MmscStandIn;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.NotifyRespInd;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.RetrieveConf;
import com.google.android.mms.pdu.SendReq;
import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.data.SomcPduPersister;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MmsJobsTest {
    private ConversationsApp mApp;
    /**
     * Records every PDU the app sends it, in arrival order through getReceived, and keeps
     * deposited messages for the app to fetch.
     */
    private MmscStandIn mMmsc;

    @Before
    public void setUp() throws Exception {
        // The MMSC first: the APN the providers' store starts with names its port.
        mMmsc = new MmscStandIn(RuntimeEnvironment.getApplication());
        mApp = Phone.start();
    }

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, so each MMSC opened in setUp is closed.
        mMmsc.close();
    }

    @Test
    public void sentMmsReachesMmscAndSentBox() throws Exception {
        // The last segment of the returned URI is the draft row's id, and the sent box is searched
        // for that same id below, so sending must move the row rather than add a new one.
        Uri uri = send("Look at this");
        // Sending only starts TransactionService, and nothing happens until it runs here; it then
        // asks for the network that giveMmsNetwork answers.
        Phone.runStartedServices(mApp, TransactionService.class);
        Phone.giveMmsNetwork(mApp);

        Phone.await(() -> Phone.count(mApp, Telephony.Mms.Sent.CONTENT_URI,
                Telephony.Mms._ID + " = ?", uri.getLastPathSegment()) == 1, "the sent box");
        assertEquals(PduHeaders.MESSAGE_TYPE_SEND_REQ,
                mMmsc.getReceived().get(0).getMessageType());
    }

    @Test
    public void mmsWithoutMmsNetworkWaitsInOutboxForRetry() throws Exception {
        Uri uri = send("Later");
        Phone.runStartedServices(mApp, TransactionService.class);
        ConnectivityManager cm = mApp.getSystemService(ConnectivityManager.class);
        // Waiting for the request first means the minute below passes while the app is already
        // waiting for a network.
        Phone.await(() -> !shadowOf(cm).getNetworkCallbacks().isEmpty(), "a network request");
        // No MMS network comes within a minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

        Uri pending = PendingMessages.CONTENT_URI.buildUpon()
                .appendQueryParameter("protocol", "mms")
                .appendQueryParameter("message", uri.getLastPathSegment()).build();
        // Exactly one pending row must show a first retry with a generic error and a due time
        // after now, that is, a retry still to come.
        Phone.await(() -> Phone.count(mApp, pending, PendingMessages.RETRY_INDEX + " = 1 AND "
                + PendingMessages.ERROR_TYPE + " = ? AND " + PendingMessages.DUE_TIME + " > ?",
                String.valueOf(Telephony.MmsSms.ERR_TYPE_GENERIC),
                String.valueOf(System.currentTimeMillis())) == 1, "the retry");
        assertEquals(1, Phone.count(mApp, Telephony.Mms.Outbox.CONTENT_URI,
                Telephony.Mms._ID + " = ?", uri.getLastPathSegment()));
    }

    /** Sends a text MMS from a draft as the composer does. */
    private Uri send(String text) throws Exception {
        SendReq draft = new SendReq();
        draft.addTo(new EncodedStringValue("+15551234567"));
        draft.setBody(textBody(text));
        Uri uri = SomcPduPersister.getSomcPduPersister(mApp)
                .persist(draft, Telephony.Mms.Draft.CONTENT_URI);
        MmsMessageSender sender = new MmsMessageSender(mApp, uri, 0, Phone.SUB_ID);
        sender.prepareForSendMessage();
        sender.sendMessage(1L);
        return uri;
    }

    @Test
    public void pushedMmsIsDownloadedAutomatically() throws Exception {
        // deposit stores the message at the MMSC and returns the content location that the
        // notification points to.
        push(mMmsc.deposit(message("Automatic")));
        Phone.runStartedServices(mApp, TransactionService.class);
        Phone.giveMmsNetwork(mApp);

        awaitInInbox();
        // The MMSC is told the message was retrieved.
        Phone.await(() -> !mMmsc.getReceived().isEmpty(), "the notify response");
        // After the download the app reports back, so the first PDU the MMSC receives is a
        // NotifyRespInd with STATUS_RETRIEVED.
        assertEquals(PduHeaders.STATUS_RETRIEVED,
                ((NotifyRespInd) mMmsc.getReceived().get(0)).getStatus());
    }

    @Test
    public void pushedMmsIsDownloadedByHand() throws Exception {
        // Roaming, where a message is only announced until the user fetches it.
        shadowOf(mApp.getSystemService(SubscriptionManager.class))
                .setNetworkRoamingStatus(Phone.SUB_ID, true);
        push(mMmsc.deposit(message("By hand")));

        // The user taps Download.
        mApp.startService(new Intent("android.intent.action.ACTION_RETRIEVE_TRANSACTION", null,
                mApp, TransactionService.class).putExtra("uri", notificationUri().toString())
                .putExtra("type", 1).putExtra("manual_request", true));
        // Runs the retrieve request together with any service the push started, until
        // TransactionService has run.
        Phone.runStartedServices(mApp, TransactionService.class);
        Phone.giveMmsNetwork(mApp);

        awaitInInbox();
    }

    /**
     * Delivers the MMSC's notification for that location as a WAP push to PushReceiver, then waits
     * for exactly one notification row in the inbox; that count assumes each test pushes only
     * once.
     */
    private void push(String contentLocation) {
        Intent push = new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
                .setType("application/vnd.wap.mms-message")
                .putExtra("data", mMmsc.makeNotificationInd(contentLocation))
                .putExtra("subscription", Phone.SUB_ID);
        Phone.broadcast(mApp, push, PushReceiver.class, Manifest.permission.BROADCAST_WAP_PUSH);
        Phone.await(() -> Phone.count(mApp, Telephony.Mms.Inbox.CONTENT_URI,
                Telephony.Mms.MESSAGE_TYPE + " = ?",
                String.valueOf(PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND)) == 1, "the notification");
    }

    private Uri notificationUri() {
        try (Cursor cursor = mApp.getContentResolver().query(
                Telephony.Mms.Inbox.CONTENT_URI, new String[] {Telephony.Mms._ID},
                Telephony.Mms.MESSAGE_TYPE + " = ?",
                new String[] {String.valueOf(PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND)}, null)) {
            cursor.moveToFirst();
            return ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, cursor.getLong(0));
        }
    }

    /**
     * A download counts as done only when the retrieved message is in the inbox and the
     * notification row is gone; either condition alone keeps the wait going.
     */
    private void awaitInInbox() {
        Phone.await(() -> Phone.count(mApp, Telephony.Mms.Inbox.CONTENT_URI,
                Telephony.Mms.MESSAGE_TYPE + " = ?",
                String.valueOf(PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF)) == 1
                && Phone.count(mApp, Telephony.Mms.Inbox.CONTENT_URI,
                Telephony.Mms.MESSAGE_TYPE + " = ?",
                String.valueOf(PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND)) == 0,
                "the downloaded message in the inbox");
    }

    /**
     * The date is in seconds, and the ids are built from the text, so different texts give
     * different ids, e.g. T-Automatic and T-By hand.
     */
    private static RetrieveConf message(String text) throws Exception {
        RetrieveConf message = new RetrieveConf();
        message.setFrom(new EncodedStringValue("+15557654321"));
        message.addTo(new EncodedStringValue("+15551234567"));
        message.setDate(System.currentTimeMillis() / 1000L);
        message.setMessageId(("id-" + text).getBytes(StandardCharsets.US_ASCII));
        message.setTransactionId(("T-" + text).getBytes(StandardCharsets.US_ASCII));
        message.setContentType("application/vnd.wap.multipart.related"
                .getBytes(StandardCharsets.US_ASCII));
        message.setBody(textBody(text));
        return message;
    }

    /**
     * Builds a one-part text body, the same shape used for the sent draft and for the downloaded
     * message.
     */
    private static PduBody textBody(String text) {
        PduPart part = new PduPart();
        part.setContentType("text/plain".getBytes(StandardCharsets.US_ASCII));
        part.setContentLocation("text_0.txt".getBytes(StandardCharsets.US_ASCII));
        part.setCharset(106);
        part.setData(text.getBytes(StandardCharsets.UTF_8));
        PduBody body = new PduBody();
        body.addPart(part);
        return body;
    }
}
