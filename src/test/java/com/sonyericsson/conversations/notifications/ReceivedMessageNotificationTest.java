package com.sonyericsson.conversations.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.content.Intent;
import android.provider.Telephony;
import android.widget.ListView;

import androidx.core.app.NotificationCompat;

import com.android.internal.telephony.GsmAlphabet;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.AppStart;
import com.sonyericsson.conversations.R;
import com.velnenor.conversations.transaction.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Each test starts from a fresh app, so notifications and stored messages never carry over between
 * tests.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceivedMessageNotificationTest {

    @Test
    public void receivedSmsIsNotifiedPerConversationAndAggregated() throws Exception {
        Application app = start();

        receiveSms(app, "+46701234567", "Hello there");
        // One SMS gives a single notification with no group summary; the summary appears only once
        // a second conversation is notified.
        List<Notification> shown = notifications(app);
        assertEquals(1, shown.size());
        assertEquals("Hello there", NotificationCompat.getContentText(shown.get(0)).toString());

        receiveSms(app, "+46709876543", "See you");
        shown = notifications(app);
        // One notification per conversation, and the group's summary.
        assertEquals(3, shown.size());
        // The order of the notifications is not assumed, so the summary is found by its flag. If
        // none has it, summary stays null and the next line throws instead of failing an
        // assertion.
        Notification summary = null;
        for (Notification notification : shown) {
            if (NotificationCompat.isGroupSummary(notification)) {
                summary = notification;
            }
        }
        // The summary counts messages across all conversations: two SMS, one from each sender.
        assertEquals(2, summary.number);
        // The summary text joins its parts with " - ".
        assertTrue(NotificationCompat.getContentText(summary).toString().contains(" - "));
    }

    @Test
    public void notifiedMessagesAreKeptWhenTheAppRestarts() throws Exception {
        Application app = start();
        receiveSms(app, "+46701234567", "Hello there");

        // A new process: the app's parts are made anew and read back what was shown.
        ApiHolder.exitApis();
        // A count of three shows that the first conversation's notification is read back after the
        // restart rather than lost.
        ApiHolder.initApis(app);
        receiveSms(app, "+46709876543", "See you");

        // Both conversations, and the group's summary.
        assertEquals(3, notifications(app).size());
    }

    @Test
    public void openConversationIsNotifiedOnlyWhileTheAppIsInTheBackground() throws Exception {
        Activity activity = AppStart.launch(null);
        Application app = activity.getApplication();
        receiveSms(app, "+46701234567", "Hello there");
        AppStart.settle(activity);
        ListView list = (ListView) activity.findViewById(R.id.conversationlist_view);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        AppStart.settle(activity);

        // Home, then an SMS in the conversation left open
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        // Pause and stop put the activity in the background, so even the conversation left open is
        // notified.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        receiveSms(app, "+46701234567", "Are you there?");
        List<Notification> shown = notifications(app);
        assertEquals(1, shown.size());
        assertEquals("Are you there?", NotificationCompat.getContentText(shown.get(0)).toString());

        // Back to it: the next SMS is seen there, not notified
        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        // Once resumed, the open conversation takes the next SMS itself: the one notification
        // still shows the earlier text.
        instrumentation.callActivityOnResume(activity);
        receiveSms(app, "+46701234567", "Still there?");
        shown = notifications(app);
        assertEquals(1, shown.size());
        assertEquals("Are you there?", NotificationCompat.getContentText(shown.get(0)).toString());
    }

    @Test
    public void smsDeliveredTwiceIsStoredAndNotifiedOnceAndTheSameTextSentLaterAgain()
            throws Exception {
        Application app = start();
        receiveSms(app, "+46701234567", "Hello there");
        // The network delivers the same SMS a second time.
        receiveSms(app, "+46701234567", "Hello there");
        // Sender, text and timestamp are all identical, so the second delivery is neither stored
        // nor notified again.
        assertEquals(1, Phone.count(app, Telephony.Sms.Inbox.CONTENT_URI, null));
        assertEquals(1, notifiedMessages(app));

        // The same text sent again half a minute later
        receiveSms(app, "+46701234567", "Hello there", (byte) 0x03);
        assertEquals(2, Phone.count(app, Telephony.Sms.Inbox.CONTENT_URI, null));
        assertEquals(2, notifiedMessages(app));
    }

    /** The messages in the one conversation's notification. */
    private static int notifiedMessages(Application app) {
        List<Notification> shown = notifications(app);
        // Valid only while a single conversation has notified; a summary would make this count
        // two.
        assertEquals(1, shown.size());
        return NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(
                shown.get(0)).getMessages().size();
    }

    /**
     * Starts the app to its conversation list, where it becomes the default SMS app.
     */
    static Application start() {
        return AppStart.launch(null).getApplication();
    }

    static List<Notification> notifications(Application app) {
        return new ArrayList<>(shadowOf(app.getSystemService(android.app.NotificationManager.class))
                .getAllNotifications());
    }

    /**
     * Delivers an SMS as the phone does, with the PDU of an SMS-DELIVER, and runs what the app
     * starts for it.
     */
    static void receiveSms(Application app, String from, String body) throws Exception {
        receiveSms(app, from, body, (byte) 0x00);
    }

    /**
     * As above, sent at the given second of the minute (its two digits swapped, as in the PDU).
     */
    static void receiveSms(Application app, String from, String body, byte second)
            throws Exception {
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION);
        // One PDU per part of the message; this one has a single part. The "3gpp" format makes the
        // platform parse it as a GSM PDU.
        intent.putExtra("pdus", new Object[] { deliverPdu(from, body, second) });
        intent.putExtra("format", "3gpp");
        app.sendBroadcast(intent);
        // The receiver's work finishes first, so the services it started are queued before they
        // are run.
        AppStart.finishBackgroundWork();
        StartedServices.run();
    }

    private static byte[] deliverPdu(String from, String body, byte second) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER
        // The sender must start with '+', which is dropped: "+46701234567" leaves 11 digits.
        String digits = from.substring(1);
        // The length counts digits, not bytes: 11 digits take 6 bytes.
        pdu.write(digits.length());
        pdu.write(0x91); // international number
        // Digits are packed two per byte with the first in the low nibble: "46" becomes 0x64. An
        // odd count pads the last high nibble with 0xF, so the final "7" becomes 0xF7.
        for (int i = 0; i < digits.length(); i += 2) {
            int low = digits.charAt(i) - '0';
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xf;
            pdu.write(high << 4 | low);
        }
        pdu.write(0x00); // protocol identifier
        pdu.write(0x00); // GSM 7 bit default alphabet
        // Each timestamp byte holds two swapped digits. The sixth byte is the second (0x03 is
        // second 30), and the last is the time zone.
        pdu.write(new byte[] { 0x62, 0x21, 0x31, 0x71, 0x00, second, 0x00 }); // 26-12-13 17:00
        // The packed array begins with the septet count, which the PDU needs as its user data
        // length. Characters outside the GSM alphabet make this throw.
        byte[] userData = GsmAlphabet.stringToGsm7BitPacked(body);
        pdu.write(userData, 0, userData.length);
        return pdu.toByteArray();
    }
}
