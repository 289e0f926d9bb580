/*
 * Checks that XMLBuilder prefixes the XML declaration, escapes <, & and the double quote in text,
 * and writes nothing for a tag whose value is empty.
 */
package com.sonyericsson.conversations.backup;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XMLBuilderTest {

    @Test
    public void buildsEncodedElementsAndSkipsEmptyValues() {
        XMLBuilder builder = new XMLBuilder();
        builder.addStartingTag("sms");
        builder.addTag("body", "a<b & \"c\"");
        // An empty value is expected to produce no address element at all.
        builder.addTag("address", "");
        builder.addClosingTag("sms");
        assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<sms><body>a&lt;b &amp; &quot;c&quot;</body></sms>", builder.getXMLDocument());
    }
}
