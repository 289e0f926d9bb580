/*
 * Checks MobilboxProFilter.doFilter on two incoming SMS built from raw 3GPP PDUs. A text starting
 * with //VVM:SYNC must be taken (true), and an ordinary text must be let through (false). received
 * gives both the same fixed header, so only the text differs.
 */
package com.velnenor.conversations.filter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.telephony.SmsMessage;

import com.android.internal.telephony.GsmAlphabet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MobilboxProFilterTest {

    @Test
    public void takesMailboxControlMessagesAndLetsOthersThrough() throws Exception {
        MobilboxProFilter filter = new MobilboxProFilter();

        // Each call passes a one-element array, so both cases cover a single-part message only.
        assertTrue(filter.doFilter(RuntimeEnvironment.getApplication(),
                new SmsMessage[] { received("//VVM:SYNC:ev=NM;id=3446456;c=1;t=v") }));
        assertFalse(filter.doFilter(RuntimeEnvironment.getApplication(),
                new SmsMessage[] { received("See you at 8") }));
    }

    /** A GSM SMS-DELIVER from +46701234567 with the given 7-bit text. */
    private static SmsMessage received(String body) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[] { 0x00, 0x04, 0x0b, (byte) 0x91,
                0x64, 0x07, 0x21, 0x43, 0x65, (byte) 0xf7, 0x00, 0x00,
                0x52, 0x10, 0x01, 0x21, 0x43, 0x65, 0x00 });
        // stringToGsm7BitPacked returns the packed text with its septet count in front, and it is
        // appended straight after the fixed header bytes.
        pdu.write(GsmAlphabet.stringToGsm7BitPacked(body));
        return SmsMessage.createFromPdu(pdu.toByteArray(), SmsMessage.FORMAT_3GPP);
    }
}
