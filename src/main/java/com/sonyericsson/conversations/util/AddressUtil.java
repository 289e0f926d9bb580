package com.sonyericsson.conversations.util;

import android.text.TextUtils;
import android.util.Log;

import com.android.mms.MmsConfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The Class AddressUtil. Contains util methods related to addresses.
 */
public class AddressUtil {

    /** The Constant TAG. */
    private static final String TAG = "AddressUtil";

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
}
