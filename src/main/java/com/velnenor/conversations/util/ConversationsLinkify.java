package com.velnenor.conversations.util;

import android.text.Spannable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Patterns;

/**
 * Linkify for message bodies where short numbers count as phone numbers: web addresses and email
 * addresses are linked as usual, and every phone number of three digits or more (such as the
 * emergency numbers "110" or "119") becomes a tel: link. The platform's phone linking leaves
 * numbers that short alone.
 */
public final class ConversationsLinkify {

    private static final int MIN_DIGITS = 3;

    private static final Linkify.MatchFilter SHORT_NUMBER_FILTER = new Linkify.MatchFilter() {
        @Override
        public boolean acceptMatch(CharSequence s, int start, int end) {
            // Only digits count, so in "1-1" the two digits are too few and the match is dropped.
            int digits = 0;
            for (int i = start; i < end; i++) {
                if (Character.isDigit(s.charAt(i))) {
                    digits++;
                }
            }
            // Numbers inside a web or email link that is already set stay part of that link.
            return digits >= MIN_DIGITS && (!(s instanceof Spanned)
                    || ((Spanned) s).getSpans(start, end, URLSpan.class).length == 0);
        }
    };

    private ConversationsLinkify() {
    }

    /**
     * Adds the links to the text; existing URL spans are replaced.
     *
     * @return true if at least one link was added
     */
    public static boolean addLinks(Spannable text) {
        // The mask form removes existing URL spans first. The pattern form only adds spans, so it
        // has to run second or it would lose the phone links. The filter also relies on the web
        // links being set already.
        boolean linked = Linkify.addLinks(text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        // The phone call comes first in the expression, so || never skips it.
        return Linkify.addLinks(text, Patterns.PHONE, "tel:", SHORT_NUMBER_FILTER,
                Linkify.sPhoneNumberTransformFilter) || linked;
    }
}
