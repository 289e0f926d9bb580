/*
 * Offers static string helpers for message text: a null-safe check for non-blank text, a
 * re-decoding of a string whose chars hold raw byte values into a given MIME charset, a
 * one-for-one character folding that swaps Latin, Greek and some punctuation code points for
 * plainer characters or drops them, and regex-based stripping of separator or whitespace
 * characters. The methods share no mutable state; the only shared value is the compiled separator
 * pattern, which is immutable and so usable from any thread. The two removal helpers return null
 * or empty input as is, decodeRawString turns it into an empty string, and convertForCostSaving
 * needs a non-null string.
 */
package com.sonyericsson.conversations.util;

import android.text.TextUtils;

import com.google.android.mms.pdu.CharacterSets;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.util.ConversationPatterns;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Provides an utility class for text related operations.
 */
public final class TextUtil {

    // A character sequence containing only characters considered as redundant in a text string.
    // Such characters are usually used to separate different parts in a text i.e. spaces,
    // dots, dashes, etc.
    private static final Pattern sRedundantCharacterPattern =
            Pattern.compile("[\\s\\.\\-/\\\\\\(\\)]*");

    /**
     * Checks whether the text contains anything besides whitespaces.
     *
     * @param text the text to be checked
     * @return true if and only if the provided text contains at least one non-whitespace character
     */
    public static boolean containsText(String text) {
        // isEmpty is tested first so that a null text yields false instead of failing in trim();
        // trim() strips only characters up to U+0020, so a string made solely of other blank
        // characters, such as a no-break space, still counts as text.
        return !TextUtils.isEmpty(text) && !text.trim().isEmpty();
    }

    /**
     * Decode raw string to a specified charset.
     *
     * @param rawString the raw string to decode
     * @param charset the charset
     * @return the decoded string
     */
    public static String decodeRawString(String rawString, int charset) {
        // Null and empty input both come back as an empty string, never null, so callers can use
        // the result directly.
        if (TextUtils.isEmpty(rawString)) {
            return "";
        } else if (charset == CharacterSets.ANY_CHARSET) {
            // ANY_CHARSET means no target charset is given, so the chars are returned without any
            // re-decoding.
            return rawString;
        }

        // The getBytes() here is reading the bytes through ISO-8859-1 character set, so that
        // when we get the bytes it actually hold the original values.
        byte[] bytes = rawString.getBytes(StandardCharsets.ISO_8859_1);
        // ISO-8859-1 turns each char into exactly one byte, so n chars give n bytes; a char above
        // 0xFF cannot be carried and becomes '?'. decodedString stays null when the charset name
        // is rejected, which selects the UTF-8 fallback below.
        String decodedString = null;
        try {
            // getMimeName turns the numeric charset id into a name that the String constructor
            // resolves; a name the platform does not support makes the constructor throw
            // UnsupportedEncodingException.
            decodedString = new String(bytes, CharacterSets.getMimeName(charset));
        } catch (UnsupportedEncodingException e) {
            // The failure is only logged; the method still returns a string through the fallback.
            LogUtil.w("Charset not supported");
        }
        // Reached only after the caught exception; the same bytes are then read as UTF-8, where
        // malformed sequences become replacement characters instead of throwing.
        if (decodedString == null) {
            decodedString = new String(bytes, StandardCharsets.UTF_8);
        }
        return decodedString;
    }

    /**
     * Convert input for cost saving.
     *
     * @param input to be processed.
     * @param convertUmlaut not used by the conversion.
     * @param convertPartialUnicode not used by the conversion.
     * @param charsetMask charset mask to use
     * @return new string
     */
    @SuppressWarnings("checkstyle:CyclomaticComplexity")
    public static String convertForCostSaving(String input, boolean convertUmlaut,
            boolean convertPartialUnicode, int charsetMask) {
        // buf stays null until the first character that changes, so input needing no change is
        // returned as the same instance without copying.
        StringBuilder buf = null;
        // Calling length() here means a null input throws NullPointerException; the loop works per
        // char, so each half of a surrogate pair is looked up on its own and falls to the default
        // case.
        final int inputLength = input.length();

        for (int i = 0; i < inputLength; i++) {
            char toCompare = input.charAt(i);
            // 0 means drop this character: cases that only break, such as the combining accents,
            // leave it at 0.
            char replacedTo = 0;
            // Each case maps one char to at most one char, so the output is never longer than the
            // input. Example for "Ab`c": index 2 hits the first case, buf is seeded with "Ab",
            // then the apostrophe and 'c' are appended, giving "Ab'c".
            switch (toCompare) {
            case '`':
                replacedTo = '\'';
                break;

            // Latin-1 supplement
            case 0x00A2:
                replacedTo = 'c';
                break;
            case 0x00A6:
                replacedTo = '|';
                break;
            case 0x00A8:
                replacedTo = '"';
                break;
            case 0x00AB:
                replacedTo = '<';
                break;
            case 0x00AC:
            case 0x00AD:
            case 0x00AF:
                replacedTo = '-';
                break;
            case 0x00B4: // acute
                replacedTo = '\'';
                break;
            case 0x00B7: // middle dot
                replacedTo = '.';
                break;
            case 0x00B8: // cedilla
                replacedTo = ',';
                break;
            case 0x00BB:
                replacedTo = '>';
                break;
            case 0x00C0:
            case 0x00C1:
            case 0x00C2:
            case 0x00C3:
                replacedTo = 'A';
                break;
            case 0x00C8:
            case 0x00CA:
            case 0x00CB:
                replacedTo = 'E';
                break;
            case 0x00CC:
            case 0x00CD:
            case 0x00CE:
            case 0x00CF:
                replacedTo = 'I';
                break;
            case 0x00D0:
                replacedTo = 'D';
                break;
            case 0x00D2:
            case 0x00D3:
            case 0x00D4:
            case 0x00D5:
                replacedTo = 'O';
                break;
            case 0x00D7:
                replacedTo = 'x';
                break;
            case 0x00D9:
            case 0x00DA:
            case 0x00DB:
                replacedTo = 'U';
                break;
            case 0x00DD:
                replacedTo = 'Y';
                break;
            case 0x00DE:
                replacedTo = 'T';
                break;
            case 0x00E1: // accents a
            case 0x00E2:
            case 0x00E3:
                replacedTo = 'a';
                break;
            case 0x00E7:
                // Only the lowest bit of charsetMask is read, and only for this one code point:
                // when set, the char maps to the escaped replacement, when clear it becomes plain
                // 'c'; the one-argument overload passes 0, so there it always becomes 'c'.
                if ((charsetMask & 1) != 0) {
                    replacedTo = '\u00c7';
                } else {
                    replacedTo = 'c';
                }
                break;
            case 0x00EA:
            case 0x00EB:
                replacedTo = 'e';
                break;
            case 0x00ED:
            case 0x00EE:
            case 0x00EF:
                replacedTo = 'i';
                break;
            case 0x00F0: // small edth
                replacedTo = 'd';
                break;
            case 0x00F3:
            case 0x00F4:
            case 0x00F5:
                replacedTo = 'o';
                break;
            case 0x00F7:
                replacedTo = '/';
                break;
            case 0x00FA:
            case 0x00FB:
                replacedTo = 'u';
                break;
            case 0x00FD:
            case 0x00FF:
                replacedTo = 'y';
                break;
            case 0x00FE:
                replacedTo = 't';
                break;

            // Latin extended-A
            case 0x0100:
            case 0x0102:
            case 0x0104:
                replacedTo = 'A';
                break;
            case 0x0101:
            case 0x0103:
            case 0x0105:
                replacedTo = 'a';
                break;
            case 0x0106:
            case 0x0108:
            case 0x010A:
            case 0x010C:
                replacedTo = 'C';
                break;
            case 0x0107:
            case 0x0109:
            case 0x010B:
            case 0x010D:
                replacedTo = 'c';
                break;
            case 0x010E:
            case 0x0110:
                replacedTo = 'D';
                break;
            case 0x010F:
            case 0x0111:
                replacedTo = 'd';
                break;
            case 0x0112:
            case 0x0114:
            case 0x0116:
            case 0x0118:
            case 0x011A:
                replacedTo = 'E';
                break;
            case 0x0113:
            case 0x0115:
            case 0x0117:
            case 0x0119:
            case 0x011B:
                replacedTo = 'e';
                break;
            case 0x011C:
            case 0x011E:
            case 0x0120:
            case 0x0122:
                replacedTo = 'G';
                break;
            case 0x011D:
            case 0x011F:
            case 0x0121:
            case 0x0123:
                replacedTo = 'g';
                break;
            case 0x0124:
            case 0x0126:
                replacedTo = 'H';
                break;
            case 0x0125:
            case 0x0127:
                replacedTo = 'h';
                break;
            case 0x0128:
            case 0x012A:
            case 0x012C:
            case 0x012E:
            case 0x0130:
            case 0x0132:
                replacedTo = 'I';
                break;
            case 0x0129:
            case 0x012B:
            case 0x012D:
            case 0x012F:
            case 0x0131:
            case 0x0133:
                replacedTo = 'i';
                break;
            case 0x0134:
                replacedTo = 'J';
                break;
            case 0x0135:
                replacedTo = 'j';
                break;
            case 0x0136:
                replacedTo = 'K';
                break;
            case 0x0137:
            case 0x0138:
                replacedTo = 'k';
                break;
            case 0x0139:
            case 0x013B:
            case 0x013D:
            case 0x013F:
            case 0x0141:
                replacedTo = 'L';
                break;
            case 0x013A:
            case 0x013C:
            case 0x013E:
            case 0x0140:
            case 0x0142:
                replacedTo = 'l';
                break;
            case 0x0143:
            case 0x0145:
            case 0x0147:
            case 0x014A:
                replacedTo = 'N';
                break;
            case 0x0144:
            case 0x0146:
            case 0x0148:
            case 0x0149:
            case 0x014B:
                replacedTo = 'n';
                break;
            case 0x014C:
            case 0x014E:
            case 0x0150:
            case 0x0152:
                replacedTo = 'O';
                break;
            case 0x014D:
            case 0x014F:
            case 0x0151:
            case 0x0153:
                replacedTo = 'o';
                break;
            case 0x0154:
            case 0x0156:
            case 0x0158:
                replacedTo = 'R';
                break;
            case 0x0155:
            case 0x0157:
            case 0x0159:
                replacedTo = 'r';
                break;
            case 0x015A:
            case 0x015C:
            case 0x015E:
            case 0x0160:
                replacedTo = 'S';
                break;
            case 0x015B:
            case 0x015D:
            case 0x015F:
            case 0x0161:
                replacedTo = 's';
                break;
            case 0x0162:
            case 0x0164:
            case 0x0166:
                replacedTo = 'T';
                break;
            case 0x0163:
            case 0x0165:
            case 0x0167:
                replacedTo = 't';
                break;
            case 0x0168:
            case 0x016A:
            case 0x016C:
            case 0x016E:
            case 0x0170:
            case 0x0172:
                replacedTo = 'U';
                break;
            case 0x0169:
            case 0x016B:
            case 0x016D:
            case 0x016F:
            case 0x0171:
            case 0x0173:
                replacedTo = 'u';
                break;
            case 0x0174:
                replacedTo = 'W';
                break;
            case 0x0175:
                replacedTo = 'w';
                break;
            case 0x0176:
            case 0x0178:
                replacedTo = 'Y';
                break;
            case 0x0177:
                replacedTo = 'y';
                break;
            case 0x0179:
            case 0x017B:
            case 0x017D:
                replacedTo = 'Z';
                break;
            case 0x017A:
            case 0x017C:
            case 0x017E:
                replacedTo = 'z';
                break;
            case 0x017F: // small long s
                replacedTo = 'f';
                break;

            // Latin extended-B and others
            case 0x0181:
                replacedTo = 'B';
                break;
            case 0x018A:
                replacedTo = 'D';
                break;
            case 0x018F:
                replacedTo = 'E';
                break;
            case 0x0198:
                replacedTo = 'K';
                break;
            case 0x0199:
                replacedTo = 'k';
                break;
            case 0x01A0: // uppercase O with horn
                replacedTo = 'O';
                break;
            case 0x01A1: // lowercase O with horn
                replacedTo = 'o';
                break;
            case 0x01AF: // uppercase U with horn
                replacedTo = 'U';
                break;
            case 0x01B0: // lowercase U with horn
                replacedTo = 'u';
                break;
            case 0x01B3:
                replacedTo = 'Y';
                break;
            case 0x01B4:
                replacedTo = 'y';
                break;
            case 0x0253:
                replacedTo = 'b';
                break;
            case 0x0257:
                replacedTo = 'd';
                break;
            case 0x0259:
                replacedTo = 'e';
                break;
            case 0x02BB:
            case 0x02BC:
            case 0x02BD:
            case 0x02D9: // DOT ABOVE
                replacedTo = '\'';
                break;
            case 0x02DD: // double acute
                replacedTo = '"';
                break;

            // Combining accents are dropped
            case 0x0300: // accent grave
            case 0x0301: // accent acute above
            case 0x0303: // accent tilde above
            case 0x0309: // accent hook above
            case 0x0323: // accent dot below
            case 0x0344:
                // No replacedTo is set, so it stays 0 and the character is removed from the output
                // rather than replaced.
                break;

            // Greek
            case 0x037E:
                replacedTo = ';';
                break;
            case 0x0384:
            case 0x0385:
                // Dropped the same way as the combining accents above.
                break;
            case 0x0386:
            // Several code points in this block share one result, so different letters and case
            // forms collapse onto a single capital.
            case 0x0391:
            case 0x03AC:
            case 0x03B1:
                replacedTo = 'A';
                break;
            case 0x0387:
                replacedTo = '.';
                break;
            case 0x0388:
            case 0x0395:
            case 0x03AD:
            case 0x03B5:
                replacedTo = 'E';
                break;
            case 0x0389:
            case 0x0397:
            case 0x03AE:
            case 0x03B7:
                replacedTo = 'H';
                break;
            case 0x038A:
            case 0x0390:
            case 0x0399:
            case 0x03AA:
            case 0x03AF:
            case 0x03B9:
            case 0x03CA:
                replacedTo = 'I';
                break;
            case 0x038C:
            case 0x039F:
            case 0x03BF:
            case 0x03CC:
                replacedTo = 'O';
                break;
            case 0x038E:
            case 0x03A5:
            case 0x03AB:
            case 0x03B0:
            case 0x03C5:
            case 0x03CB:
            case 0x03CD:
                replacedTo = 'Y';
                break;
            case 0x038F:
            case 0x03C9:
            case 0x03CE:
                // Targets written as escapes keep a non-Latin character, so the folded result can
                // still lie outside ASCII.
                replacedTo = '\u03a9';
                break;
            case 0x0392:
            case 0x03B2:
                replacedTo = 'B';
                break;
            case 0x0396:
            case 0x03B6:
                replacedTo = 'Z';
                break;
            case 0x039A:
            case 0x03BA:
                replacedTo = 'K';
                break;
            case 0x039C:
            case 0x03BC:
                replacedTo = 'M';
                break;
            case 0x039D:
            case 0x03BD:
                replacedTo = 'N';
                break;
            case 0x03A1:
            case 0x03C1:
                replacedTo = 'P';
                break;
            case 0x03A4:
            case 0x03C4:
                replacedTo = 'T';
                break;
            case 0x03A7:
            case 0x03C7:
                replacedTo = 'X';
                break;
            case 0x03B3:
                replacedTo = '\u0393';
                break;
            case 0x03B4:
                replacedTo = '\u0394';
                break;
            case 0x03B8:
                replacedTo = '\u0398';
                break;
            case 0x03BB:
                replacedTo = '\u039b';
                break;
            case 0x03BE:
                replacedTo = '\u039e';
                break;
            case 0x03C0:
                replacedTo = '\u03a0';
                break;
            case 0x03C2:
            case 0x03C3:
                replacedTo = '\u03a3';
                break;
            case 0x03C6:
                replacedTo = '\u03a6';
                break;
            case 0x03C8:
                replacedTo = '\u03a8';
                break;

            // Latin extended additional (Vietnamese and others)
            case 0x1E62:
                replacedTo = 'S';
                break;
            case 0x1E63:
                replacedTo = 's';
                break;
            case 0x1EB8:
                replacedTo = 'E';
                break;
            case 0x1EB9:
                replacedTo = 'e';
                break;
            case 0x1ECA:
                replacedTo = 'I';
                break;
            case 0x1ECB:
                replacedTo = 'i';
                break;
            case 0x1ECC:
                replacedTo = 'O';
                break;
            case 0x1ECD:
                replacedTo = 'o';
                break;
            case 0x1EE4:
                replacedTo = 'U';
                break;

            // Any code point not listed maps to itself, which does not open buf.
            default:
                replacedTo = toCompare;
                break;
            }
            // The first differing character triggers a copy of the unchanged prefix, input[0, i);
            // after that every character goes through the append below, changed or not.
            if (toCompare != replacedTo) {
                if (buf == null) {
                    // A capacity of the input length suffices because the output never grows.
                    buf = new StringBuilder(input.length());
                    buf.append(input.substring(0, i));
                }
            }
            // A replacement of 0 drops the character
            if (buf != null && replacedTo != 0) {
                // A char that is itself 0 in the input maps to 0 as well: it survives when no
                // change came before it, since the input is then returned whole, but is skipped
                // once buf exists.
                buf.append(replacedTo);
            }
        }
        // A non-null buf means at least one character was changed or dropped.
        if (buf != null) {
            return buf.toString();
        }
        // The very same instance comes back, so a reference comparison with the input shows
        // whether anything changed.
        return input;
    }

    /**
     * Converts input for cost saving with the default options.
     *
     * @param input to be processed.
     * @return new string
     */
    public static String convertForCostSaving(String input) {
        // The fixed mask 0 means the mask-dependent case always takes its plain-letter branch.
        return convertForCostSaving(input, true, true, 0);
    }

    /**
     * Removes all redundant characters from the given text string. Redundant characters
     * are these which are considered to have only a text formatting role and are not
     * usually regarded as valid information e.g. spaces, parenthesis.
     *
     * @param text the text string containing possible redundant characters
     * @return a text string having all redundant characters removed
     */
    public static String removeRedundantChars(String text) {
        // The pattern's * lets it also match empty runs, which replaceAll swaps for empty text, so
        // only whitespace, dots, dashes, slashes, backslashes and parentheses vanish; for example
        // "(555) 123-4567" becomes "5551234567". Null or empty text is returned as is.
        return !TextUtils.isEmpty(text)
                ? sRedundantCharacterPattern.matcher(text).replaceAll("")
                : text;
    }

    /**
     * Removes all the whitespaces from the provided text.
     *
     * @param text message to filter whitespaces
     * @return message with whitespaces filtered out
     */
    public static String removeWhitespaces(String text) {
        // Null or empty text is returned unchanged; which characters count as whitespace is
        // decided by ConversationPatterns.WHITESPACES_PATTERN, not by this method.
        return !TextUtils.isEmpty(text)
                ? ConversationPatterns.WHITESPACES_PATTERN.matcher(text).replaceAll("")
                : text;
    }
}
