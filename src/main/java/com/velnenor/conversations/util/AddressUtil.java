package com.velnenor.conversations.util;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.android.mms.MmsConfig;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The Class AddressUtil. Contains util methods related to addresses.
 */
public class AddressUtil {

    /** The Constant TAG. */
    private static final String TAG = "AddressUtil";

    /** Left-to-right embedding, opened before a phone number. */
    private static final char LRE = '\u202A';

    /** Pop directional formatting, closes the embedding after the number. */
    private static final char PDF = '\u202C';

    /** The s pattern. */
    private static Pattern sPattern = null;

    /** The s need format. */
    private static boolean sNeedFormat = true;

    /** The s pattern content. */
    private static String sPatternContent = null;

    /** The s replacement. */
    private static String sReplacement = null;

    /**
     * Format sms original address. If the SMS-OA matches the configured pattern, the matched
     * content is replaced with the configured replacement.
     * 
     * @param origAddress SMS original address.
     * @return Real address.
     */
    public static String formatSmsOriginalAddress(String origAddress) {
        String address = origAddress;

        // Initialize pattern content from MmsConfig at first.
        if (sNeedFormat && null == sPattern) {
            // init() runs at most once in effect: it either compiles sPattern or clears
            // sNeedFormat, and both end this branch. If the pattern is present but compile failed,
            // sNeedFormat is false, so it is not retried.
            init();
        }

        // A null origAddress is returned unchanged, and so is any address when the config was
        // empty or invalid.
        if (sNeedFormat && null != sPattern && null != origAddress) {
            Matcher matcher = sPattern.matcher(origAddress);
            // The match test ignores case, but replaceAll recompiles sPatternContent without
            // CASE_INSENSITIVE. An address that matches only by case is therefore returned
            // unchanged.
            if (null != matcher && matcher.find(0)) {
                // Replace the content matched the pattern
                address = origAddress.replaceAll(sPatternContent, sReplacement);
            }
        }

        return address;
    }

    /**
     * Initialize some information for matching.
     */
    private static void init() {
        sPatternContent = MmsConfig.getSmsOAPattern();
        sReplacement = MmsConfig.getSmsOAReplacement();
        // Both values must be non-empty. An empty replacement also disables formatting, so a
        // pattern cannot be used to delete the matched text.
        if (!TextUtils.isEmpty(sPatternContent) && !TextUtils.isEmpty(sReplacement)) {
            try {
                // Case insensitive pattern, need to remove this option if case matter.
                sPattern = Pattern.compile(sPatternContent, Pattern.CASE_INSENSITIVE);
            } catch (PatternSyntaxException e) {
                Log.e(TAG, "Pattern compile failed!");
                // Disabling here stops a broken pattern from being recompiled and logged on every
                // call.
                sNeedFormat = false;
            }
        } else {
            // Pattern Content or replacement is not valid, return origiAddress.
            sNeedFormat = false;
        }
    }

    /**
     * Whether the address is a phone number, short codes such as "12345" included. Alphanumeric
     * sender names are not.
     */
    public static boolean isValidPhoneNumber(String address) {
        return !TextUtils.isEmpty(address) && Patterns.PHONE.matcher(address).matches();
    }

    public static boolean isEmailAddress(String address) {
        return !TextUtils.isEmpty(address) && Patterns.EMAIL_ADDRESS.matcher(address).matches();
    }

    /**
     * A phone number is always a valid recipient; an email address only when MMS is allowed,
     * since email recipients are reached by MMS.
     */
    public static boolean isValidAddress(String address, boolean allowEmail) {
        return isValidPhoneNumber(address) || (allowEmail && isEmailAddress(address));
    }

    /**
     * Whether the address is the number of one of the SIMs. Unknown (empty) SIM numbers match
     * nothing.
     */
    public static boolean checkIfMyPhoneNumber(Context context, String simNumberSlot0,
            String simNumberSlot1, String address) {
        if (!isValidPhoneNumber(address)) {
            return false;
        }
        return (!TextUtils.isEmpty(simNumberSlot0)
                && PhoneNumberUtils.compare(context, simNumberSlot0, address))
                || (!TextUtils.isEmpty(simNumberSlot1)
                && PhoneNumberUtils.compare(context, simNumberSlot1, address));
    }

    /**
     * Wraps every phone number in the text in a left-to-right embedding, so that in right-to-left
     * text a number such as "+46 70 123" keeps its order and its leading '+'. Spans are kept.
     */
    public static SpannableStringBuilder formatBidiNumberString(CharSequence source) {
        SpannableStringBuilder builder = new SpannableStringBuilder(source);
        Matcher matcher = Patterns.PHONE.matcher(source);
        int inserted = 0;
        while (matcher.find()) {
            builder.insert(matcher.start() + inserted, String.valueOf(LRE));
            builder.insert(matcher.end() + inserted + 1, String.valueOf(PDF));
            inserted += 2;
        }
        return builder;
    }

    /**
     * Formats a phone number for the country of the default locale, without bidi marks; the
     * number is returned as it is when it cannot be formatted.
     */
    public static String formatNoBidiString(String number) {
        String formatted = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
        return formatted != null ? formatted : number;
    }
}
