/*
 * parse feeds UTF-8 bytes to a VCardParser_V21 whose interpreter is a VCardEntryConstructor, and
 * collects each finished VCardEntry through an entry handler. One test reads a 2.1 card with a
 * quoted-printable name and bare TEL types. Another gives the same parser a 3.0 card with a
 * folded, escaped FN and TYPE= parameters. The last expects a card with no END:VCARD line to throw
 * VCardException.
 */
package com.velnenor.android.vcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.velnenor.android.vcard.exception.VCardException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VCardParser_V21Test {

    /**
     * Entries are kept in the order the constructor finishes them; the list is empty if no card
     * completes.
     */
    private static List<VCardEntry> parse(String text) throws Exception {
        final List<VCardEntry> entries = new ArrayList<>();
        VCardEntryConstructor constructor = new VCardEntryConstructor();
        constructor.addEntryHandler(new VCardEntryHandler() {
            @Override
            public void onEntryCreated(VCardEntry entry) {
                entries.add(entry);
            }
        });
        VCardParser_V21 parser = new VCardParser_V21();
        parser.addInterpreter(constructor);
        parser.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        return entries;
    }

    @Test
    public void readsVersion21WithQuotedPrintableAndBareTypes() throws Exception {
        // The quoted-printable N value must decode under CHARSET=UTF-8 to the family name asserted
        // below. N lists family name first, yet the display name comes out given name first.
        VCardEntry entry = parse("BEGIN:VCARD\r\nVERSION:2.1\r\n"
                + "N;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:=C3=85berg;Anna;;;\r\n"
                + "TEL;CELL;PREF:+46701234567\r\nTEL;WORK:08-123 45\r\n"
                + "EMAIL;INTERNET:anna@example.com\r\nEND:VCARD\r\n").get(0);

        assertEquals("Anna Åberg", entry.getDisplayName());
        assertEquals(2, entry.mPhoneList.size());
        assertEquals("+46701234567", entry.mPhoneList.get(0).mNumber);
        // The bare CELL type maps to TYPE_MOBILE and WORK to TYPE_WORK. PREF adds no extra phone,
        // so two TEL lines give two entries.
        assertEquals(Phone.TYPE_MOBILE, entry.mPhoneList.get(0).mType);
        assertEquals(Phone.TYPE_WORK, entry.mPhoneList.get(1).mType);
        assertEquals("anna@example.com", entry.mEmailList.get(0).mAddress);
    }

    @Test
    public void readsVersion30WithFoldedAndEscapedValues() throws Exception {
        // Bare \n line endings. The FN line folds: the newline plus the single leading space are
        // dropped, giving "Doe\, John", and removing the escape gives "Doe, John".
        VCardEntry entry = parse("BEGIN:VCARD\nVERSION:3.0\nN:Doe;John;;;\n"
                + "FN:Doe\\, \n John\nTEL;TYPE=HOME,VOICE:555 0100\n"
                + "EMAIL;TYPE=INTERNET:john@example.com\nEND:VCARD\n").get(0);

        assertEquals("Doe, John", entry.getDisplayName());
        assertEquals("555 0100", entry.mPhoneList.get(0).mNumber);
        // In TYPE=HOME,VOICE, HOME decides the type, giving TYPE_HOME.
        assertEquals(Phone.TYPE_HOME, entry.mPhoneList.get(0).mType);
        assertEquals("john@example.com", entry.mEmailList.get(0).mAddress);
    }

    @Test
    public void cardWithoutEndThrows() {
        // The input ends with no END:VCARD line, and that has to surface as a VCardException.
        assertThrows(VCardException.class,
                () -> parse("BEGIN:VCARD\nVERSION:2.1\nN:Doe;John\nTEL:555\n"));
    }
}
