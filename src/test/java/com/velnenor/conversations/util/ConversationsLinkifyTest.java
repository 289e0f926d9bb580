/*
 * Checks ConversationsLinkify.addLinks on one line. The three-digit number becomes a tel: link and
 * the web address an http link, while the two-digit 12 and the digits inside the URL get no link
 * of their own, giving exactly two spans.
 */
package com.velnenor.conversations.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.SpannableString;
import android.text.style.URLSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConversationsLinkifyTest {

    @Test
    public void linksThreeDigitNumbersAndWebAddresses() {
        SpannableString text = new SpannableString("Call 110 or see http://example.com/4567 now 12");

        ConversationsLinkify.addLinks(text);

        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        assertEquals(2, spans.length);
        StringBuilder urls = new StringBuilder();
        for (URLSpan span : spans) {
            // The trailing space makes each contains check match a whole URL, so a span such as
            // tel:1100 would not pass for tel:110.
            urls.append(span.getURL()).append(' ');
        }
        String found = urls.toString();
        assertTrue(found, found.contains("tel:110 "));
        assertTrue(found, found.contains("http://example.com/4567 "));
    }
}
