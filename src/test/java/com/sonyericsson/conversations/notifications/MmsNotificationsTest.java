/*
 * Tests MMS receipt against an MMSC run by MmscStandIn: a message is deposited there, its
 * m-notification-ind is pushed to PushReceiver as a WAP push, and the app's transaction services
 * fetch it over an MMS network the test hands out. The await helper drives all of this: it runs
 * started services, answers each network request, idles the main looper and polls a condition for
 * up to 30 seconds. One test downloads a message announced while roaming through the
 * notification's action. The other points the announcement at a missing message and makes each
 * retry due at once until the app notifies the failure.
 */
package com.sonyericsson.conversations.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import androidx.core.app.NotificationCompat;

import com.android.mmsc.MmscStandIn;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.RetrieveConf;
import com.sonyericsson.conversations.R;
import com.velnenor.conversations.transaction.Phone;
import com.velnenor.conversations.transaction.PushReceiver;
import com.velnenor.conversations.transaction.TransactionService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The notifications of received MMS messages: the download action of a message that is only
 * announced, and the notification of a download that keeps failing.
 */
@RunWith(RobolectricTestRunner.class)
public class MmsNotificationsTest {
    /**
     * The one subscription id used for the SIM, the default SMS subscription and the push's
     * subscription extra, so all three agree.
     */
    private static final int SIM = 1;

    private Application mApp;
    private MmscStandIn mMmsc;
    /**
     * Network callbacks already given a network, so each request is answered once rather than on
     * every poll.
     */
    private final Set<ConnectivityManager.NetworkCallback> mServed = new HashSet<>();

    @Before
    public void setUp() throws Exception {
        // One SIM, of the operator whose MMS settings the host's APN table holds.
        SubscriptionInfo sim = ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                .setId(SIM).setSimSlotIndex(0).setMcc("001").setMnc("01")
                .buildSubscriptionInfo();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SubscriptionManager.class))
                .setActiveSubscriptionInfos(sim);
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(SIM);
        // The MMSC comes first: the host's APN names its port.
        mMmsc = new MmscStandIn(RuntimeEnvironment.getApplication());
        // The app starts only after the SIM, the default subscription and the MMSC are in place.
        mApp = ReceivedMessageNotificationTest.start();
    }

    @After
    public void tearDown() {
        // Closes the MMSC that setUp made for this test.
        mMmsc.close();
    }

    @Test
    public void downloadActionDownloadsAnAnnouncedMms() throws Exception {
        // Roaming, where a message is only announced until the user fetches it.
        shadowOf(mApp.getSystemService(SubscriptionManager.class))
                .setNetworkRoamingStatus(SIM, true);
        // The deposit stores the message at the MMSC and gives its location, which the
        // notification-ind then announces.
        push(mMmsc.makeNotificationInd(mMmsc.deposit(message("By hand"))));
        String download = mApp.getString(R.string.conversations_strings_action_message_download_txt);
        await(() -> action(download) != null, "the download action");

        // Sending the action's intent does what the user's tap would.
        action(download).actionIntent.send();

        // Counts retrieved messages (m-retrieve-conf) in the MMS inbox; one means the download
        // stored the message.
        await(() -> Phone.count(mApp, Telephony.Mms.Inbox.CONTENT_URI,
                Telephony.Mms.MESSAGE_TYPE + " = ?",
                String.valueOf(PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF)) == 1, "the download");
        // The downloaded message's notification shows the text of the part that message built.
        await(() -> notification("By hand") != null, "the downloaded message's notification");
    }

    @Test
    public void downloadThatKeepsFailingIsNotified() throws Exception {
        String location = mMmsc.deposit(message("Gone"));
        // The announcement points at a message the MMSC does not hold.
        String elsewhere = location.substring(0, location.length() - 1) + "9";
        // ISO-8859-1 maps each byte to one char and back, so the binary PDU comes through the
        // string replace unchanged except for the location.
        push(new String(mMmsc.makeNotificationInd(location), StandardCharsets.ISO_8859_1)
                .replace(location, elsewhere).getBytes(StandardCharsets.ISO_8859_1));
        String failed = mApp.getString(
                R.string.conversation_strings_notification_content_download_failed_single_txt);

        // Each failed try is made again when its retry is due, until the last one fails.
        while (notification(failed) == null) {
            // Waits until a failed try has left a pending row with a due time, or until the final
            // failure has been notified.
            await(() -> dueTime() > 0 || notification(failed) != null, "a failed download");
            ContentValues due = new ContentValues();
            // A due time of 0 on every pending row makes each retry due now instead of at the time
            // the app set.
            due.put(Telephony.MmsSms.PendingMessages.DUE_TIME, 0);
            mApp.getContentResolver().update(Telephony.MmsSms.PendingMessages.CONTENT_URI, due,
                    null, null);
            // What the retry job starts when the time has come.
            mApp.startService(new Intent("android.intent.action.ACTION_ONALARM", null, mApp,
                    TransactionService.class));
        }
        // After all the failures, no retrieved message is in the inbox.
        assertEquals(0, Phone.count(mApp, Telephony.Mms.Inbox.CONTENT_URI,
                Telephony.Mms.MESSAGE_TYPE + " = ?",
                String.valueOf(PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF)));
    }

    /**
     * Delivers an m-notification-ind as the system does to the default SMS app.
     */
    private void push(byte[] notificationInd) {
        // The test sends the broadcast itself, so the app is granted the permission that senders
        // of WAP push deliveries hold.
        shadowOf(mApp).grantPermissions(Manifest.permission.BROADCAST_WAP_PUSH);
        // Aims at PushReceiver by class name and carries the subscription the push came in on.
        mApp.sendBroadcast(new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
                .setType("application/vnd.wap.mms-message")
                .putExtra("data", notificationInd)
                .putExtra("subscription", SIM)
                .setClassName(mApp, PushReceiver.class.getName()));
    }

    /**
     * Runs the main looper and the services the app starts, and gives the app an MMS network
     * when it asks for one, until the condition holds.
     */
    private void await(BooleanSupplier condition, String what) throws Exception {
        ConnectivityManager connectivity = mApp.getSystemService(ConnectivityManager.class);
        // Polls for at most 30 seconds (30,000,000,000 ns), then fails, naming what it waited for.
        for (long end = System.nanoTime() + 30_000_000_000L; System.nanoTime() < end; ) {
            // Services started since the last pass run first, so the condition sees what they did.
            StartedServices.run();
            for (ConnectivityManager.NetworkCallback callback
                    : shadowOf(connectivity).getNetworkCallbacks()) {
                // A callback already in the set makes add return false and is skipped.
                if (mServed.add(callback)) {
                    // Each new callback gets a fresh connected mobile MMS network, added to the
                    // shadow ConnectivityManager before onAvailable so the app can look it up.
                    Network network = ShadowNetwork.newInstance(100);
                    shadowOf(connectivity).addNetwork(network, ShadowNetworkInfo.newInstance(
                            NetworkInfo.DetailedState.CONNECTED,
                            ConnectivityManager.TYPE_MOBILE_MMS, 0, true,
                            NetworkInfo.State.CONNECTED));
                    callback.onAvailable(network);
                }
            }
            // The condition is checked after services and networks are handled, so one that
            // already holds returns without idling.
            if (condition.getAsBoolean()) {
                return;
            }
            // Moves the main looper's clock on by 50 ms to run posted and delayed work; the real
            // 20 ms sleep gives worker threads time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        throw new AssertionError("waited in vain for " + what);
    }

    private long dueTime() {
        try (Cursor cursor = mApp.getContentResolver().query(
                Telephony.MmsSms.PendingMessages.CONTENT_URI,
                new String[] {Telephony.MmsSms.PendingMessages.DUE_TIME}, null, null, null)) {
            // The due time of the first pending row, or 0 when no row is pending.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    private Notification notification(String text) {
        for (Notification notification : ReceivedMessageNotificationTest.notifications(mApp)) {
            CharSequence shown = NotificationCompat.getContentText(notification);
            // A notification may have no content text, hence the null check; the whole text must
            // match, not a part of it.
            if (shown != null && text.contentEquals(shown)) {
                return notification;
            }
        }
        return null;
    }

    private NotificationCompat.Action action(String title) {
        for (Notification notification : ReceivedMessageNotificationTest.notifications(mApp)) {
            for (int i = 0; i < NotificationCompat.getActionCount(notification); i++) {
                NotificationCompat.Action action = NotificationCompat.getAction(notification, i);
                // Takes the first action with this title, from any shown notification.
                if (title.contentEquals(action.title)) {
                    return action;
                }
            }
        }
        return null;
    }

    private static RetrieveConf message(String text) throws Exception {
        RetrieveConf message = new RetrieveConf();
        message.setFrom(new EncodedStringValue("+15557654321"));
        message.addTo(new EncodedStringValue("+15551234567"));
        message.setDate(System.currentTimeMillis() / 1000L);
        // The message and transaction ids are built from the text, so messages with different
        // texts get different ids.
        message.setMessageId(("id-" + text).getBytes(StandardCharsets.US_ASCII));
        message.setTransactionId(("T-" + text).getBytes(StandardCharsets.US_ASCII));
        // A multipart/related body holding one text/plain part whose data is the text in UTF-8.
        message.setContentType("application/vnd.wap.multipart.related"
                .getBytes(StandardCharsets.US_ASCII));
        PduPart part = new PduPart();
        part.setContentType("text/plain".getBytes(StandardCharsets.US_ASCII));
        part.setContentLocation("text_0.txt".getBytes(StandardCharsets.US_ASCII));
        part.setCharset(106);
        part.setData(text.getBytes(StandardCharsets.UTF_8));
        PduBody body = new PduBody();
        body.addPart(part);
        message.setBody(body);
        return message;
    }
}
