/*
 * Reads the stream line by line and joins physical lines into logical ones: quoted-printable soft
 * breaks, folded lines and base64 continuation lines. Each logical line goes to handleLine, which
 * keeps the card state. BEGIN:VCARD starts an entry in every interpreter and END:VCARD ends it.
 * Every other property has its parameters read and its value decoded and unescaped, then goes on
 * as a name, a type set and a value list. A card's version governs folding and unescaping only
 * after its VERSION line has been handled.
 */
package com.velnenor.android.vcard;

import com.velnenor.android.vcard.exception.VCardAgentNotSupportedException;
import com.velnenor.android.vcard.exception.VCardException;
import com.velnenor.android.vcard.exception.VCardInvalidCommentLineException;
import com.velnenor.android.vcard.exception.VCardInvalidLineException;
import com.velnenor.android.vcard.exception.VCardNotSupportedException;
import com.velnenor.android.vcard.exception.VCardVersionException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Reads vCard 2.1 text, and 3.0 text as well: folded lines, quoted-printable and charset
 * parameters (2.1), escaped values (3.0), bare (2.1) and TYPE= (3.0) type parameters. Each
 * property is handed to the interpreters; binary (base64) values are skipped.
 */
public class VCardParser_V21 {

    /**
     * Properties whose value is split at ';' into parts; every other value reaches the
     * interpreters as a one-element list.
     */
    private static final List<String> STRUCTURED_PROPERTIES = Arrays.asList("N", "ADR", "ORG");

    private final List<VCardEntryConstructor> mInterpreters =
            new ArrayList<VCardEntryConstructor>();
    /**
     * True between BEGIN:VCARD and its END:VCARD; parse checks it once the stream ends.
     */
    private boolean mInCard;
    /**
     * Version of the current card, null until its VERSION line is handled, and cleared at each
     * BEGIN:VCARD.
     */
    private String mVersion;

    public void addInterpreter(VCardEntryConstructor interpreter) {
        mInterpreters.add(interpreter);
    }

    /**
     * Reads every card of the stream.
     *
     * @throws VCardException if the text is not a well formed vCard: a line without a colon, a
     *             property outside BEGIN:VCARD and END:VCARD, a missing END:VCARD, a version
     *             other than 2.1 or 3.0, an embedded (agent) vCard, a bad quoted-printable value
     *             or an unknown charset or encoding
     */
    public void parse(InputStream is) throws IOException, VCardException {
        // ISO-8859-1 keeps every byte as one char; values are decoded in their own charset.
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(is, StandardCharsets.ISO_8859_1));
        mInCard = false;
        // A logical line is held until the next physical line shows that it does not continue;
        // only then is it handled.
        String logical = null;
        String line;
        while ((line = reader.readLine()) != null) {
            // On a quoted-printable soft break the trailing '=' is dropped and the next line is
            // appended, so NOTE;QUOTED-PRINTABLE:ab= followed by cd becomes
            // NOTE;QUOTED-PRINTABLE:abcd.
            if (logical != null && !line.isEmpty() && isSoftLineBreak(logical)) {
                logical = logical.substring(0, logical.length() - 1) + line;
            } else if (logical != null && (line.startsWith(" ") || line.startsWith("\t"))) {
                // 3.0 drops the folding whitespace, 2.1 keeps it.
                logical += "3.0".equals(mVersion) ? line.substring(1) : line;
            } else if (logical != null && !line.isEmpty() && line.indexOf(':') < 0
                    && isBase64(logical)) {
                // Base64 data lines carry no colon, so they are appended and the whole value is
                // skipped as one property.
                logical += line;
            } else {
                if (logical != null) {
                    handleLine(logical);
                }
                // A blank line is not kept; the held line was already handled just above.
                logical = line.trim().isEmpty() ? null : line;
            }
        }
        if (logical != null) {
            handleLine(logical);
        }
        if (mInCard) {
            throw new VCardException("END:VCARD is missing");
        }
    }

    private static String header(String line) {
        int colon = line.indexOf(':');
        // Takes the part before the first colon in upper case, so the parameter checks match any
        // letter case; a line with no colon is taken whole.
        return (colon < 0 ? line : line.substring(0, colon)).toUpperCase(Locale.ROOT);
    }

    private static boolean isSoftLineBreak(String line) {
        return line.endsWith("=") && header(line).contains("QUOTED-PRINTABLE");
    }

    private static boolean isBase64(String line) {
        String header = header(line);
        return header.contains("BASE64") || header.contains("ENCODING=B");
    }

    private void handleLine(String line) throws VCardException {
        int colon = line.indexOf(':');
        if (colon < 0) {
            // A line starting with '#' is reported as a comment line, and any other line without a
            // colon as invalid.
            if (line.startsWith("#")) {
                throw new VCardInvalidCommentLineException(line);
            }
            throw new VCardInvalidLineException(line);
        }
        String[] params = line.substring(0, colon).split(";");
        String name = params[0].trim().toUpperCase(Locale.ROOT);
        // A group prefix such as "item1." is dropped.
        name = name.substring(name.indexOf('.') + 1);
        // The value is kept untrimmed because its bytes are decoded below; only the checks use the
        // trimmed, upper-cased copy.
        String rawValue = line.substring(colon + 1);
        String upperValue = rawValue.trim().toUpperCase(Locale.ROOT);

        // Outside a card only BEGIN:VCARD is accepted; it clears the previous card's version and
        // starts an entry in each interpreter.
        if (!mInCard) {
            if (!name.equals("BEGIN") || !upperValue.equals("VCARD")) {
                throw new VCardException("Expected BEGIN:VCARD, got " + line);
            }
            mInCard = true;
            mVersion = null;
            for (VCardEntryConstructor interpreter : mInterpreters) {
                interpreter.onEntryStarted();
            }
            return;
        }
        switch (name) {
            case "BEGIN":
                throw new VCardException("Unexpected " + line);
            case "END":
                if (!upperValue.equals("VCARD")) {
                    throw new VCardException("Unexpected " + line);
                }
                // mInCard is cleared before the interpreters are told, so the next property line
                // must again be BEGIN:VCARD.
                mInCard = false;
                for (VCardEntryConstructor interpreter : mInterpreters) {
                    interpreter.onEntryEnded();
                }
                return;
            case "VERSION":
                mVersion = rawValue.trim();
                if (!mVersion.equals("2.1") && !mVersion.equals("3.0")) {
                    throw new VCardVersionException("Unsupported version " + mVersion);
                }
                return;
            case "AGENT":
                // An agent given as an embedded vCard is not read; one given as a URI or text is
                // ignored.
                if (upperValue.isEmpty() || upperValue.startsWith("BEGIN:VCARD")) {
                    throw new VCardAgentNotSupportedException(line);
                }
                return;
            default:
                break;
        }

        Set<String> types = new HashSet<String>();
        String encoding = null;
        String charset = "UTF-8";
        // In TEL;CELL;VOICE the bare words CELL and VOICE are types unless they are encoding
        // words, and TYPE=HOME,WORK adds both. Keys other than ENCODING, CHARSET and TYPE are
        // ignored, and quotes are removed from values.
        for (int i = 1; i < params.length; i++) {
            String param = params[i].trim();
            int eq = param.indexOf('=');
            String key = eq < 0 ? "TYPE" : param.substring(0, eq).trim().toUpperCase(Locale.ROOT);
            String value = param.substring(eq + 1).trim().replace("\"", "");
            if (key.equals("ENCODING") || eq < 0
                    && value.toUpperCase(Locale.ROOT).matches("QUOTED-PRINTABLE|BASE64|[78]BIT")) {
                encoding = value.toUpperCase(Locale.ROOT);
            } else if (key.equals("CHARSET")) {
                charset = value;
            } else if (key.equals("TYPE")) {
                for (String type : value.split(",")) {
                    types.add(type.trim().toUpperCase(Locale.ROOT));
                }
            }
        }

        byte[] bytes;
        if (encoding == null || encoding.equals("7BIT") || encoding.equals("8BIT")) {
            // Turning the text back into ISO-8859-1 bytes restores the bytes as read, which are
            // then decoded in the card's charset; a two-byte UTF-8 character read as two chars
            // therefore becomes one char again.
            bytes = rawValue.getBytes(StandardCharsets.ISO_8859_1);
        } else if (encoding.equals("QUOTED-PRINTABLE")) {
            bytes = decodeQuotedPrintable(rawValue);
        } else if (encoding.equals("BASE64") || encoding.equals("B")) {
            // Binary values are dropped, so the interpreters never see this property.
            return;
        } else {
            throw new VCardNotSupportedException("Unsupported encoding " + encoding);
        }
        String value;
        try {
            value = new String(bytes, charset);
        } catch (UnsupportedEncodingException e) {
            throw new VCardNotSupportedException("Unsupported charset " + charset);
        }

        List<String> values = splitValues(value, STRUCTURED_PROPERTIES.contains(name));
        for (VCardEntryConstructor interpreter : mInterpreters) {
            interpreter.onPropertyCreated(name, types, values);
        }
    }

    /**
     * Unescapes a value and, for a structured property, splits it at the unescaped ';'. 2.1
     * escapes only ';'; 3.0 also escapes ',', '\' and new lines (\n).
     */
    private List<String> splitValues(String value, boolean structured) {
        boolean v30 = "3.0".equals(mVersion);
        List<String> values = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // next is 0 past the end, so a trailing backslash is kept as written.
            char next = i + 1 < value.length() ? value.charAt(i + 1) : 0;
            // A backslash before ';' keeps the ';' as text; in 3.0 the same holds before ',' or
            // another backslash, while in 2.1 those pairs stay as written.
            if (c == '\\' && (next == ';' || v30 && (next == ',' || next == '\\'))) {
                sb.append(next);
                i++;
            } else if (c == '\\' && v30 && (next == 'n' || next == 'N')) {
                sb.append('\n');
                i++;
            } else if (c == ';' && structured) {
                values.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        // The last part is always added, so the list is never empty: an empty value gives one
        // empty string.
        values.add(sb.toString());
        return values;
    }

    private static byte[] decodeQuotedPrintable(String value) throws VCardException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c != '=') {
                // After the ISO-8859-1 read each char is at most 0xFF, so writing it keeps the
                // original byte.
                out.write(c);
            } else if (i < value.length() - 1) {
                // Both following chars must be hex digits: =C3 writes one byte 0xC3, while =ZZ, or
                // =4 at the end, throws.
                int high = i + 2 < value.length() ? Character.digit(value.charAt(i + 1), 16) : -1;
                int low = high < 0 ? -1 : Character.digit(value.charAt(i + 2), 16);
                if (low < 0) {
                    throw new VCardException("Bad quoted-printable value " + value);
                }
                out.write(high << 4 | low);
                i += 2;
            }
        }
        return out.toByteArray();
    }
}
