/*
 * Checks that VObject.handleTag decodes quoted-printable values for SUMMARY and DESCRIPTION.
 * =C3=A9 is two UTF-8 bytes read as é, and =20 becomes a space even without a charset. a=b stays
 * as written because = is not followed by two hex digits.
 */
package com.velnenor.conversations.util.vcalendar;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VObjectTest {

    @Test
    public void decodesQuotedPrintableSummaryAndDescription() {
        VObject event = new VObject(VObject.TYPE_EVENT);

        event.handleTag("SUMMARY", "ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8", "Caf=C3=A9 at 5");
        event.handleTag("DESCRIPTION", "ENCODING=QUOTED-PRINTABLE", "Bring=20cake, a=b");

        assertEquals("Café at 5", event.mSummary);
        assertEquals("Bring cake, a=b", event.mDescription);
    }
}
