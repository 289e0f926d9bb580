/*
 * Validates phone-number contacts and turns them into ContactId values, using the SIM's country as
 * the default region for the libphonenumber library. Callers first get the shared instance through
 * getInstance, which keeps the Context that the later calls read. Both isValidContact and
 * formatContact take the same route: remove spaces and hyphens with stripSeparators, check the
 * result against a digit pattern, look up the SIM country ISO code, and parse with
 * PhoneNumberUtil. They differ in what they do when a step fails. The class also declares a static
 * table mapping int keys to short string arrays.
 */
package com.garvivan.services.rcs.contact;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.android.i18n.phonenumbers.NumberParseException;
import com.android.i18n.phonenumbers.PhoneNumberUtil;
import com.android.i18n.phonenumbers.Phonenumber;
import com.garvivan.services.rcs.RcsPermissionDeniedException;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Process-wide singleton; the Context given to the first successful getInstance call is the one
 * every later call uses.
 */
public class ContactUtil {

    private static final String LOG_TAG = ContactUtil.class.getName();

    /**
     * Three anchored alternatives: "00" plus 1 to 15 digits, an optional "+" plus 1 to 15 digits,
     * or 1 to 15 bare digits. Because of the anchors, a match always covers the whole stripped
     * string, so "00" followed by 15 digits (17 characters) passes only through the first
     * alternative.
     */
    private static final Pattern PATTERN_CONTACT = Pattern
            .compile("^00\\d{1,15}$|^[+]?\\d{1,15}$|^\\d{1,15}$");

    /**
     * Used only to reach system services (telephony and subscriptions) when the SIM country is
     * resolved.
     */
    public final Context mCtx;

    /**
     * Volatile so the unsynchronized fast-path read in getInstance sees a fully constructed
     * instance once another thread has published it.
     */
    private static volatile ContactUtil sInstance = null;

    private ContactUtil(Context ctx) {
        mCtx = ctx;
    }

    /**
     * Double-checked locking: after the first instance exists, the argument is ignored, even when
     * it is null or a different Context. Throws IllegalArgumentException only when no instance
     * exists yet and ctx is null.
     */
    public static ContactUtil getInstance(Context ctx) {
        if (sInstance != null) {
            return sInstance;
        }

        synchronized (ContactUtil.class) {
            // Checked again under the lock because another thread may have created the instance
            // between the first check and taking the lock.
            if (sInstance != null) {
                return sInstance;
            }

            if (ctx == null) {
                throw new IllegalArgumentException("Context is null");
            }
            sInstance = new ContactUtil(ctx);
            return sInstance;
        }
    }

    /**
     * Returns the contact with spaces and hyphens removed if the rest is an accepted digit string,
     * otherwise null. For example, "+1 650-555-0100" becomes "+16505550100", while "(650) 555"
     * keeps its parentheses and yields null. A null argument would throw, so callers check for
     * empty input first.
     */
    private static String stripSeparators(String contact) {
        // Removes only ASCII spaces and hyphens; tabs, dots and parentheses stay and cause the
        // pattern check to fail.
        final String stripped = contact.replaceAll("[ -]", "");

        /* Check validity */
        Matcher regexMatch = PATTERN_CONTACT.matcher(stripped);
        // find() on a fully anchored pattern behaves like a whole-string match, so group() returns
        // the entire stripped string.
        if (regexMatch.find()) {
            return regexMatch.group();
        } else {
            return null;
        }
    }

    /**
     * Returns true only if every step succeeds: non-empty input, a stripped form that passes the
     * digit pattern, a non-null SIM country, and a number that libphonenumber parses and judges
     * valid for that default region. Every failure returns false; none is reported as an
     * exception.
     */
    public final boolean isValidContact(String contact) throws RcsPermissionDeniedException {

        if (TextUtils.isEmpty(contact)) {
            return false;
        }

        final String strippedContact = stripSeparators(contact);
        if (TextUtils.isEmpty(strippedContact)) {
            return false;
        }

        // The SIM country serves as the default region, which libphonenumber needs in order to
        // read numbers written without a leading "+".
        final String countryCodeIso = getSimCountryIsoCode(mCtx);
        if (countryCodeIso == null) {
            return false;
        }
        // Upper-cased with a fixed locale so the result does not depend on the device locale's
        // case rules; PhoneNumberUtil expects upper-case region codes.
        final String countryCodeIsoUpperCase = countryCodeIso.toUpperCase(Locale.US);

        try {

            final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            // A number with a leading "+" carries its own country code, so the default region
            // matters only for numbers in national or bare form.
            final Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(strippedContact,
                    countryCodeIsoUpperCase);

            // isValidNumber also checks the length and number ranges of the parsed region, so a
            // number can parse and still be rejected here.
            return phoneUtil.isValidNumber(phoneNumber);

        } catch (NumberParseException e) {

            // Parse failures, such as an unusable default region or input too short or too long,
            // count as an invalid contact.
            return false;
        }
    }

    /**
     * Unlike isValidContact, this method never rejects a non-empty contact: each failure path
     * returns a ContactId built from the best string available. Only empty or null input yields
     * null. No validity check runs, so a number that parses is formatted even if isValidNumber
     * would reject it.
     */
    public final ContactId formatContact(String contact) {
        if (TextUtils.isEmpty(contact)) {
            Log.d(LOG_TAG, "Empty Contact");
            return null;
        }

        // When the pattern check fails, the raw input, separators included, becomes the ContactId
        // unchanged.
        final String strippedContact = stripSeparators(contact);
        if (TextUtils.isEmpty(strippedContact)) {
            Log.d(LOG_TAG, "Stripped Contact");
            return new ContactId(contact);
        }

        final String countryCodeIso = getSimCountryIsoCode(mCtx);
        // With no SIM country there is no default region to parse with, so the stripped digits are
        // used as they stand.
        if (countryCodeIso == null) {
            Log.d(LOG_TAG, "Country Code ISO is null");
            return new ContactId(strippedContact);
        }
        final String countryCodeIsoUppercase = countryCodeIso.toUpperCase(Locale.US);

        try {

            final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            final Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(strippedContact,
                    countryCodeIsoUppercase);

            // On success the result is "+", then the country calling code, then the national
            // significant number. For example, "+16505550100" gives country code 1 and national
            // number "6505550100", so the result is "+16505550100".
            final int countryCode = phoneNumber.getCountryCode();
            // The national significant number excludes any national prefix, so a number written in
            // national form loses that prefix and gains the country code.
            final String nationalNumber = phoneUtil.getNationalSignificantNumber(phoneNumber);

            final StringBuffer contactIdBuf = new StringBuffer("+");
            contactIdBuf.append(countryCode);
            contactIdBuf.append(nationalNumber);

            return new ContactId(contactIdBuf.toString());

        } catch (NumberParseException e) {

            Log.d(LOG_TAG, e.getMessage());
            // On a parse failure the raw input is used, not the stripped form; this differs from
            // the null-country path above.
            return new ContactId(contact);
        }
    }

    /**
     * Returns the country ISO code for the SIM in slot 0 when the device reports room for more
     * than one active subscription, and the default subscription's code otherwise. Any failure on
     * the multi-SIM path falls back to the default-subscription code. The result may be null,
     * which callers treat as "country unknown".
     */
    private static String getSimCountryIsoCode(Context context) {
        String countryCodeIso = null;
        TelephonyManager tManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // getActiveSubscriptionInfoCountMax reports how many subscriptions the device can have
        // active, not how many are active now, so a dual-SIM-capable phone with one SIM still
        // takes the multi-SIM branch.
        int numberActiveSims = SubscriptionManager.from(context).getActiveSubscriptionInfoCountMax();
        Log.d(LOG_TAG, "number of ActiveSubscriptionInfoCount " + numberActiveSims);

        if (numberActiveSims > 1) {

            // Use this countryCodeIso for multiSIM devices
            try {
                // Only slot 0 is consulted; a SIM present only in another slot is reached through
                // the fallback below, not read directly.
                SubscriptionInfo subsidationSim1 = SubscriptionManager.from(context)
                        .getActiveSubscriptionInfoForSimSlotIndex(0);
                // When slot 0 has no active subscription the reflective call is skipped and the
                // default-subscription getSimCountryIso() is used instead.
                int subsIdSim1 = 0;
                if (subsidationSim1 != null) {
                    Log.d(LOG_TAG, "Subscription info for SIM1" + subsidationSim1.toString());
                    subsIdSim1 = subsidationSim1.getSubscriptionId();
                } else {
                    return tManager.getSimCountryIso();
                }

                // getSimCountryIso(int) is looked up by reflection. If no such public method
                // exists, getMethod throws and the catch below uses the no-argument variant.
                Method getSimCountryIso = TelephonyManager.class.getMethod("getSimCountryIso",
                        Integer.TYPE);
                // Invoked with the subscription id of slot 0, not the slot index; the value is
                // cast and may be null.
                countryCodeIso = (String) getSimCountryIso.invoke(tManager, subsIdSim1);
                Log.d(LOG_TAG, "countryCodeIso info for SIM1" + countryCodeIso);
            } catch (Exception e) {
                Log.d(LOG_TAG, "Failed to get the countryCodeIso for SIM1" + e);
                countryCodeIso = tManager.getSimCountryIso();
            }
        } else {

            // Use this countryCodeIso for singleSIM devices
            countryCodeIso = tManager.getSimCountryIso();
            Log.d(LOG_TAG, "countryCodeIso info" + countryCodeIso);
        }
        // Returned as is, in whatever letter case the platform supplies; callers upper-case it
        // themselves.
        return countryCodeIso;
    }

    /**
     * Anonymous SparseArray subclass filled by an instance initializer, which runs once when the
     * class is initialized. Each value has one or two elements: the first is a digit string, the
     * second, when present, a shorter digit string.
     */
    private final static SparseArray<String[]> sCountryCodes = new SparseArray<String[]>() {

        {
            // Single-element entries have no second element, so a reader must check the array
            // length before using index 1.
            put(202, new String[] {
                    "30"
            });
            put(204, new String[] {
                    "31", "0"
            });
            put(206, new String[] {
                    "32", "0"
            });
            put(208, new String[] {
                    "33", "0"
            });
            put(212, new String[] {
                    "377"
            });
            put(213, new String[] {
                    "376"
            });
            put(214, new String[] {
                    "34"
            });
            // Second elements are not always one character; this one has two.
            put(216, new String[] {
                    "36", "06"
            });
            put(218, new String[] {
                    "387", "0"
            });
            put(219, new String[] {
                    "385", "0"
            });
            put(220, new String[] {
                    "381", "0"
            });
            put(222, new String[] {
                    "39"
            });
            put(225, new String[] {
                    "379"
            });
            put(226, new String[] {
                    "40", "0"
            });
            put(228, new String[] {
                    "41", "0"
            });
            put(230, new String[] {
                    "420", "0"
            });
            put(231, new String[] {
                    "421", "0"
            });
            put(232, new String[] {
                    "43", "0"
            });
            put(234, new String[] {
                    "44", "0"
            });
            // Different keys may map to equal arrays, as this entry and the one above show; the
            // arrays are still separate objects.
            put(235, new String[] {
                    "44", "0"
            });
            put(238, new String[] {
                    "45"
            });
            put(240, new String[] {
                    "46", "0"
            });
            put(242, new String[] {
                    "47"
            });
            put(244, new String[] {
                    "358", "0"
            });
            put(246, new String[] {
                    "370", "8"
            });
            put(247, new String[] {
                    "371"
            });
            put(248, new String[] {
                    "372"
            });
            put(250, new String[] {
                    "7", "8"
            });
            put(255, new String[] {
                    "380", "0"
            });
            put(257, new String[] {
                    "375", "8"
            });
            put(259, new String[] {
                    "373", "0"
            });
            put(260, new String[] {
                    "48"
            });
            put(262, new String[] {
                    "49", "0"
            });
            put(266, new String[] {
                    "350"
            });
            put(268, new String[] {
                    "351"
            });
            put(270, new String[] {
                    "352"
            });
            put(272, new String[] {
                    "353", "0"
            });
            put(274, new String[] {
                    "354"
            });
            put(276, new String[] {
                    "355", "0"
            });
            put(278, new String[] {
                    "356"
            });
            put(280, new String[] {
                    "357"
            });
            put(282, new String[] {
                    "955", "8"
            });
            put(283, new String[] {
                    "374", "0"
            });
            put(284, new String[] {
                    "359", "0"
            });
            put(286, new String[] {
                    "90", "0"
            });
            put(288, new String[] {
                    "298"
            });
            put(289, new String[] {
                    "955", "8"
            });
            put(290, new String[] {
                    "299"
            });
            put(292, new String[] {
                    "378"
            });
            put(293, new String[] {
                    "386"
            });
            put(294, new String[] {
                    "389", "0"
            });
            put(295, new String[] {
                    "423"
            });
            put(297, new String[] {
                    "382", "0"
            });
            put(302, new String[] {
                    "1", "1"
            });
            put(308, new String[] {
                    "508"
            });
            put(310, new String[] {
                    "1", "1"
            });
            put(311, new String[] {
                    "1", "1"
            });
            put(312, new String[] {
                    "1", "1"
            });
            put(313, new String[] {
                    "1", "1"
            });
            put(314, new String[] {
                    "1", "1"
            });
            put(315, new String[] {
                    "1", "1"
            });
            put(316, new String[] {
                    "1", "1"
            });
            // A first element may contain a hyphen, so it cannot be parsed directly as an integer.
            put(330, new String[] {
                    "1-787", "1"
            });
            put(332, new String[] {
                    "1-340", "1"
            });
            put(334, new String[] {
                    "52", "01"
            });
            put(338, new String[] {
                    "1-876", "1"
            });
            put(340, new String[] {
                    "590", "0"
            });
            put(342, new String[] {
                    "1-246", "1"
            });
            put(344, new String[] {
                    "1-268", "1"
            });
            put(346, new String[] {
                    "1-345", "1"
            });
            put(348, new String[] {
                    "1-284", "1"
            });
            put(350, new String[] {
                    "1-441", "1"
            });
            put(352, new String[] {
                    "1-473", "1"
            });
            put(354, new String[] {
                    "1-664", "1"
            });
            put(356, new String[] {
                    "1-869", "1"
            });
            put(358, new String[] {
                    "1-758", "1"
            });
            put(360, new String[] {
                    "1-784", "1"
            });
            put(362, new String[] {
                    "1-264", "1"
            });
            put(363, new String[] {
                    "297"
            });
            put(364, new String[] {
                    "1-242", "1"
            });
            put(365, new String[] {
                    "1-264", "1"
            });
            put(366, new String[] {
                    "1-767", "1"
            });
            put(368, new String[] {
                    "53", "0"
            });
            put(370, new String[] {
                    "1-809", "1"
            });
            put(372, new String[] {
                    "509"
            });
            put(374, new String[] {
                    "1-868", "1"
            });
            put(376, new String[] {
                    "1-649", "1"
            });
            put(400, new String[] {
                    "994", "0"
            });
            // The hyphen can also sit between single digits, so splitting on it yields parts of
            // differing lengths.
            put(401, new String[] {
                    "7-7", "8"
            });
            put(402, new String[] {
                    "975"
            });
            put(404, new String[] {
                    "91", "0"
            });
            put(405, new String[] {
                    "91", "0"
            });
            put(410, new String[] {
                    "92", "0"
            });
            put(412, new String[] {
                    "93", "0"
            });
            put(413, new String[] {
                    "94", "0"
            });
            put(414, new String[] {
                    "95"
            });
            put(415, new String[] {
                    "961", "0"
            });
            put(416, new String[] {
                    "962", "0"
            });
            put(417, new String[] {
                    "963", "0"
            });
            put(418, new String[] {
                    "964"
            });
            put(419, new String[] {
                    "965"
            });
            put(420, new String[] {
                    "966", "0"
            });
            put(421, new String[] {
                    "967", "0"
            });
            put(422, new String[] {
                    "968"
            });
            put(424, new String[] {
                    "971", "0"
            });
            put(425, new String[] {
                    "972", "0"
            });
            put(426, new String[] {
                    "973"
            });
            put(427, new String[] {
                    "974"
            });
            put(428, new String[] {
                    "976", "0"
            });
            put(429, new String[] {
                    "977", "0"
            });
            put(430, new String[] {
                    "971", "0"
            });
            put(431, new String[] {
                    "971", "0"
            });
            put(432, new String[] {
                    "98", "0"
            });
            put(434, new String[] {
                    "998", "8"
            });
            put(436, new String[] {
                    "992", "8"
            });
            put(437, new String[] {
                    "996", "0"
            });
            put(438, new String[] {
                    "993", "8"
            });
            put(440, new String[] {
                    "81", "0"
            });
            put(441, new String[] {
                    "81", "0"
            });
            put(450, new String[] {
                    "82", "0"
            });
            put(452, new String[] {
                    "84", "0"
            });
            put(454, new String[] {
                    "852"
            });
            put(455, new String[] {
                    "853"
            });
            put(456, new String[] {
                    "855", "0"
            });
            put(457, new String[] {
                    "856"
            });
            put(460, new String[] {
                    "86", "0"
            });
            put(461, new String[] {
                    "86", "0"
            });
            put(466, new String[] {
                    "886", "0"
            });
            put(467, new String[] {
                    "850"
            });
            put(470, new String[] {
                    "880", "0"
            });
            put(472, new String[] {
                    "960"
            });
            put(502, new String[] {
                    "60", "0"
            });
            put(505, new String[] {
                    "61", "0"
            });
            put(510, new String[] {
                    "62", "0"
            });
            put(514, new String[] {
                    "670"
            });
            put(515, new String[] {
                    "63", "0"
            });
            put(520, new String[] {
                    "66", "0"
            });
            put(525, new String[] {
                    "65"
            });
            put(528, new String[] {
                    "673"
            });
            put(530, new String[] {
                    "64", "0"
            });
            put(534, new String[] {
                    "1-670", "1"
            });
            put(535, new String[] {
                    "1-671", "1"
            });
            put(536, new String[] {
                    "674"
            });
            put(537, new String[] {
                    "675"
            });
            put(539, new String[] {
                    "676"
            });
            put(540, new String[] {
                    "677"
            });
            put(541, new String[] {
                    "678"
            });
            put(542, new String[] {
                    "679"
            });
            put(543, new String[] {
                    "681"
            });
            put(544, new String[] {
                    "1-684", "1"
            });
            put(545, new String[] {
                    "686"
            });
            put(546, new String[] {
                    "687"
            });
            put(547, new String[] {
                    "689"
            });
            put(548, new String[] {
                    "682"
            });
            put(549, new String[] {
                    "685"
            });
            put(550, new String[] {
                    "691", "1"
            });
            put(551, new String[] {
                    "692", "1"
            });
            put(552, new String[] {
                    "680"
            });
            put(602, new String[] {
                    "20", "0"
            });
            put(603, new String[] {
                    "213", "0"
            });
            put(604, new String[] {
                    "212", "0"
            });
            put(605, new String[] {
                    "216"
            });
            put(606, new String[] {
                    "281", "0"
            });
            put(607, new String[] {
                    "220"
            });
            put(608, new String[] {
                    "221"
            });
            put(609, new String[] {
                    "222"
            });
            put(610, new String[] {
                    "223"
            });
            put(611, new String[] {
                    "224"
            });
            put(612, new String[] {
                    "225"
            });
            put(613, new String[] {
                    "226"
            });
            put(614, new String[] {
                    "227"
            });
            put(615, new String[] {
                    "228"
            });
            put(616, new String[] {
                    "229"
            });
            put(617, new String[] {
                    "230"
            });
            put(618, new String[] {
                    "231"
            });
            put(619, new String[] {
                    "232", "0"
            });
            put(620, new String[] {
                    "233", "0"
            });
            put(621, new String[] {
                    "234", "0"
            });
            put(622, new String[] {
                    "235"
            });
            put(623, new String[] {
                    "236"
            });
            put(624, new String[] {
                    "237"
            });
            put(625, new String[] {
                    "238"
            });
            put(626, new String[] {
                    "239"
            });
            put(627, new String[] {
                    "240"
            });
            put(628, new String[] {
                    "241"
            });
            put(629, new String[] {
                    "242"
            });
            put(630, new String[] {
                    "242"
            });
            put(631, new String[] {
                    "244", "0"
            });
            put(632, new String[] {
                    "245"
            });
            put(633, new String[] {
                    "248"
            });
            put(634, new String[] {
                    "249", "0"
            });
            put(635, new String[] {
                    "250"
            });
            put(636, new String[] {
                    "251", "0"
            });
            put(637, new String[] {
                    "252"
            });
            put(638, new String[] {
                    "253"
            });
            put(639, new String[] {
                    "254", "0"
            });
            put(640, new String[] {
                    "255", "0"
            });
            put(641, new String[] {
                    "256", "0"
            });
            put(642, new String[] {
                    "257"
            });
            put(643, new String[] {
                    "258"
            });
            put(645, new String[] {
                    "260", "0"
            });
            put(646, new String[] {
                    "261"
            });
            put(647, new String[] {
                    "262", "0"
            });
            put(648, new String[] {
                    "263", "0"
            });
            put(649, new String[] {
                    "264", "0"
            });
            put(650, new String[] {
                    "265"
            });
            put(651, new String[] {
                    "266"
            });
            put(652, new String[] {
                    "267"
            });
            put(653, new String[] {
                    "268"
            });
            put(654, new String[] {
                    "269"
            });
            put(655, new String[] {
                    "27", "0"
            });
            put(657, new String[] {
                    "291", "0"
            });
            put(702, new String[] {
                    "501"
            });
            put(704, new String[] {
                    "502"
            });
            put(706, new String[] {
                    "503"
            });
            put(708, new String[] {
                    "504"
            });
            put(710, new String[] {
                    "505"
            });
            put(712, new String[] {
                    "506"
            });
            put(714, new String[] {
                    "507"
            });
            put(716, new String[] {
                    "51", "0"
            });
            put(722, new String[] {
                    "54", "0"
            });
            put(724, new String[] {
                    "55", "0"
            });
            put(730, new String[] {
                    "56", "0"
            });
            // Another two-character second element; code reading these values must not assume a
            // single digit.
            put(732, new String[] {
                    "57", "09"
            });
            put(734, new String[] {
                    "58", "0"
            });
            put(736, new String[] {
                    "591", "0"
            });
            put(738, new String[] {
                    "592"
            });
            put(742, new String[] {
                    "594", "0"
            });
            put(744, new String[] {
                    "595", "0"
            });
            put(746, new String[] {
                    "597", "0"
            });
            put(748, new String[] {
                    "598", "0"
            });
            // Keys are put in strictly ascending order, so each put lands at the end of
            // SparseArray's sorted key array and nothing is shifted during initialization.
            put(750, new String[] {
                    "500"
            });
        }
    };
}
