/*
 * Pins the address rules of AddressUtil. isValidAddress accepts phone numbers with spaces, dashes
 * and a plus, as well as bare digit strings. It rejects names and the empty string, and accepts an
 * email address only when its second argument is true.
 */
package com.velnenor.conversations.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AddressUtilTest {

    @Test
    public void phoneNumbersAreRecipientsAndEmailOnlyWhereMmsIsAllowed() {
        assertTrue(AddressUtil.isValidAddress("+46 70-123 45 67", false));
        assertTrue(AddressUtil.isValidAddress("12345", false));
        assertFalse(AddressUtil.isValidAddress("Bob Berg", true));
        assertFalse(AddressUtil.isValidAddress("", true));
        assertFalse(AddressUtil.isValidAddress("bob@example.com", false));
        assertTrue(AddressUtil.isValidAddress("bob@example.com", true));
    }

    @Test
    public void ownNumberIsRecognisedOnEitherSimButAnUnknownSimNumberMatchesNothing() {
        // A number equal to the one in the third argument matches even when the second argument is
        // null.
        assertTrue(AddressUtil.checkIfMyPhoneNumber(RuntimeEnvironment.getApplication(), null,
                "+46701234567", "+46701234567"));
        // Empty known numbers match nothing, so an empty entry never makes a number one's own.
        assertFalse(AddressUtil.checkIfMyPhoneNumber(RuntimeEnvironment.getApplication(), "",
                "", "+46701234567"));
        // A different number does not match.
        assertFalse(AddressUtil.checkIfMyPhoneNumber(RuntimeEnvironment.getApplication(),
                "+46701234567", null, "+46707654321"));
    }
}
