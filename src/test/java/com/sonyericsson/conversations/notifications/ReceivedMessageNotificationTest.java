package com.sonyericsson.conversations.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.provider.Telephony;

import androidx.core.app.NotificationCompat;

import com.android.internal.telephony.GsmAlphabet;
import com.sonyericsson.conversations.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceivedMessageNotificationTest {

    @Test
    public void receivedSmsIsNotifiedPerConversationAndAggregated() throws Exception {
        Application app = start();

        receiveSms(app, "+46701234567", "Hello there");
        List<Notification> shown = notifications(app);
        assertEquals(1, shown.size());
        assertEquals("Hello there", NotificationCompat.getContentText(shown.get(0)).toString());

        receiveSms(app, "+46709876543", "See you");
        shown = notifications(app);
        // One notification per conversation, and the group's summary.
        assertEquals(3, shown.size());
        Notification summary = null;
        for (Notification notification : shown) {
            if (NotificationCompat.isGroupSummary(notification)) {
                summary = notification;
            }
        }
        assertEquals(2, summary.number);
        assertTrue(NotificationCompat.getContentText(summary).toString().contains(" - "));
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
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION);
        intent.putExtra("pdus", new Object[] { deliverPdu(from, body) });
        intent.putExtra("format", "3gpp");
        app.sendBroadcast(intent);
        StartedServices.finishBackgroundWork();
        StartedServices.run();
    }

    private static byte[] deliverPdu(String from, String body) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER
        String digits = from.substring(1);
        pdu.write(digits.length());
        pdu.write(0x91); // international number
        for (int i = 0; i < digits.length(); i += 2) {
            int low = digits.charAt(i) - '0';
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xf;
            pdu.write(high << 4 | low);
        }
        pdu.write(0x00); // protocol identifier
        pdu.write(0x00); // GSM 7 bit default alphabet
        pdu.write(new byte[] { 0x62, 0x21, 0x31, 0x71, 0x00, 0x00, 0x00 }); // 26-12-13 17:00:00
        byte[] userData = GsmAlphabet.stringToGsm7BitPacked(body);
        pdu.write(userData, 0, userData.length);
        return pdu.toByteArray();
    }
}
