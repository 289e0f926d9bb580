/*
 * Runs NoConfirmationSendService with a respond-via-message intent, as the dialer sends it for an
 * incoming call. It then checks the default subscription's SMS manager shadow and the SMS table. A
 * text reply must go to the number in the smsto: URI and leave one stored SMS. An empty reply must
 * send nothing and store nothing.
 */
package com.sonyericsson.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.sonyericsson.conversations.AppStart;
import com.sonyericsson.conversations.ConversationsApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The dialer's "respond via message" during an incoming call: the SMS goes out with no screen.
 */
@RunWith(RobolectricTestRunner.class)
public class NoConfirmationSendServiceTest {

    /**
     * Creates the service and hands it the intent through one start command, with flags 0 and
     * start id 1.
     */
    private static void respond(Intent intent) {
        Robolectric.buildService(NoConfirmationSendService.class, intent).create()
                .startCommand(0, 1);
    }

    private static Intent respondViaMessage(String text) {
        // The recipient comes from the smsto: data URI and the reply text from EXTRA_TEXT.
        return new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE,
                Uri.parse("smsto:+46701234567")).putExtra(Intent.EXTRA_TEXT, text);
    }

    private static ShadowSmsManager smsManager() {
        return shadowOf(SmsManager.getSmsManagerForSubscriptionId(
                SmsManager.getDefaultSmsSubscriptionId()));
    }

    @Test
    public void sendsTheReplyToTheCaller() {
        ConversationsApp app = AppStart.prepare();

        respond(respondViaMessage("Can't talk now"));

        ShadowSmsManager.TextSmsParams sent = smsManager().getLastSentTextMessageParams();
        assertEquals("+46701234567", sent.getDestinationAddress());
        assertEquals("Can't talk now", sent.getText());
        try (Cursor c = app.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[] {"address", "body"}, null, null, null)) {
            // Exactly one row, so the reply is stored once as well as sent.
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void emptyReplyIsNotSent() {
        ConversationsApp app = AppStart.prepare();

        respond(respondViaMessage(""));

        assertNull(smsManager().getLastSentTextMessageParams());
        try (Cursor c = app.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
