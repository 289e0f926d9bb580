package com.velnenor.conversations.util.vcalendar;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Decodes quoted-printable text of vCalendar values.
 */
final class QuotedPrintableCodec {

    private QuotedPrintableCodec() {
    }

    /**
     * Turns each "=XX" (hex) into the byte it stands for and reads the bytes as UTF-8, so
     * "Caf=C3=A9" gives "Café". Soft line breaks ("=" at a line end) are dropped; an "=" that
     * starts no valid escape stays as it is.
     */
    static String decode(String value) {
        if (value == null) {
            return null;
        }
        // Sized for the input; the output is never longer than the input bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream(value.length());
        // Non-ASCII characters are kept as their UTF-8 bytes, so the final UTF-8 read restores
        // them.
        byte[] in = value.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < in.length; i++) {
            if (in[i] == '=') {
                // "=\r\n", "=\n" and "=\r" are all soft line breaks.
                if (i + 1 < in.length && (in[i + 1] == '\r' || in[i + 1] == '\n')) {
                    i++;
                    if (in[i] == '\r' && i + 1 < in.length && in[i + 1] == '\n') {
                        i++;
                    }
                    continue;
                }
                // Two more bytes are needed, so an "=4" at the end stays literal.
                if (i + 2 < in.length) {
                    // Non-ASCII bytes are negative and give -1, so they never form an escape.
                    // Lowercase hex is accepted.
                    int high = Character.digit(in[i + 1], 16);
                    int low = Character.digit(in[i + 2], 16);
                    if (high >= 0 && low >= 0) {
                        // "C3" gives 12 << 4 | 3 = 195.
                        out.write(high << 4 | low);
                        i += 2;
                        continue;
                    }
                }
            }
            out.write(in[i]);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
