/*
 * Checks that an SMS the app sends on another app's behalf leads to one notification when the
 * radio reports a send failure, and to one when the network's status report says delivery failed.
 * Each test starts the app, sends through NoConfirmationSendService, then fires the PendingIntents
 * the app handed to the shadow SmsManager, as the radio would. After each firing it finishes
 * background work and runs the started services, since the app reaches its notification through
 * both.
 */
package com.sonyericsson.conversations.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;

import com.sonyericsson.conversations.AppStart;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.NoConfirmationSendService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FailureNotificationsTest {

    @Test
    public void smsThatFailsToSendIsNotified() throws Exception {
        Application app = ReceivedMessageNotificationTest.start();
        ShadowSmsManager.TextSmsParams sent = send(app, "+46701234567", "Running late");

        // Fires the sent intent with a generic-failure result code, the outcome the radio reports
        // when a send fails.
        sent.getSentIntent().send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        AppStart.finishBackgroundWork();
        StartedServices.run();

        assertNotified(app, "+46701234567",
                R.string.conversation_strings_notification_content_sending_failed_single_txt);
    }

    @Test
    public void smsThatIsNotDeliveredIsNotified() throws Exception {
        Application app = ReceivedMessageNotificationTest.start();
        ShadowSmsManager.TextSmsParams sent = send(app, "+46701234567", "Running late");
        // The send is first reported as successful, so the failure that follows comes only from
        // the delivery report.
        sent.getSentIntent().send(app, Activity.RESULT_OK, null);
        AppStart.finishBackgroundWork();
        StartedServices.run();

        // The network's status report: the message could not be delivered, for good.
        Intent report = new Intent();
        // The report's recipient is the number the SMS went to.
        report.putExtra("pdu", statusReportPdu("+46701234567", 0x41));
        report.putExtra("format", "3gpp");
        // The report travels as the fill-in intent, so its pdu and format extras reach the
        // receiver of the delivery intent.
        sent.getDeliveryIntent().send(app, Activity.RESULT_OK, report);
        AppStart.finishBackgroundWork();
        StartedServices.run();

        assertNotified(app, "+46701234567",
                R.string.conversation_strings_notification_content_delivery_failed_single_txt);
    }

    /**
     * Sends an SMS as another app asks the app to respond with a message, and gives what the app
     * handed to the radio.
     */
    private static ShadowSmsManager.TextSmsParams send(Application app, String to, String text)
            throws Exception {
        Intent respond = new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE,
                Uri.parse("smsto:" + to));
        respond.putExtra(Intent.EXTRA_TEXT, text);
        respond.setClass(app, NoConfirmationSendService.class);
        app.startService(respond);
        StartedServices.run();
        // Reads the last text the shadow SmsManager of the default SMS subscription recorded; its
        // sent and delivery intents are the ones the app supplied.
        return shadowOf(SmsManager.getSmsManagerForSubscriptionId(
                SmsManager.getDefaultSmsSubscriptionId())).getLastSentTextMessageParams();
    }

    private static void assertNotified(Application app, String title, int textId) {
        List<Notification> shown = ReceivedMessageNotificationTest.notifications(app);
        // Exactly one notification must be shown, so any other notification left over from the
        // send fails the test.
        assertEquals(1, shown.size());
        // The title only has to contain the number, so a name or formatting around it still
        // passes.
        assertTrue(NotificationCompat.getContentTitle(shown.get(0)).toString().contains(title));
        assertEquals(app.getString(textId),
                NotificationCompat.getContentText(shown.get(0)).toString());
    }

    private static byte[] statusReportPdu(String recipient, int status) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x06); // SMS-STATUS-REPORT
        pdu.write(0x00); // message reference
        // Drops the leading '+', which the type octet below carries instead; the length byte
        // counts digits, not octets, so "+46701234567" gives 11.
        String digits = recipient.substring(1);
        pdu.write(digits.length());
        pdu.write(0x91); // international number
        // Packs two digits per byte, the first in the low nibble, and pads an odd last digit with
        // 0xF: "46701234567" becomes 0x64, 0x07, 0x21, 0x43, 0x65, 0xF7.
        for (int i = 0; i < digits.length(); i += 2) {
            int low = digits.charAt(i) - '0';
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xf;
            pdu.write(high << 4 | low);
        }
        byte[] time = { 0x62, 0x21, 0x31, 0x71, 0x00, 0x00, 0x00 }; // 26-12-13 17:00:00
        pdu.write(time, 0, time.length); // service centre time stamp
        pdu.write(time, 0, time.length); // discharge time
        // The status octet ends the report; the caller passes it in, so one builder gives any
        // outcome.
        pdu.write(status);
        return pdu.toByteArray();
    }
}
