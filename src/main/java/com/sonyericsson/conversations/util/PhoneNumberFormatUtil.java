/*
 * Turns a phone number into a "+<country code><national number>" key with libphonenumber. Numbers
 * are parsed against the SIM country last passed to setSimCountry. For example, "+46 70 123 45 67"
 * becomes "+46701234567".
 */
package com.sonyericsson.conversations.util;

import com.android.i18n.phonenumbers.NumberParseException;
import com.android.i18n.phonenumbers.PhoneNumberUtil;
import com.android.i18n.phonenumbers.Phonenumber;
import com.velnenor.conversations.exception.NotAPhoneNumberException;

import java.util.Locale;

public final class PhoneNumberFormatUtil {

    private static String sCountry;

    public static void setSimCountry(String simCountry) {
        // Null or empty input clears the country; uppercasing with Locale.US avoids
        // locale-specific case rules.
        sCountry = (simCountry == null || simCountry.isEmpty()) ? null
                : simCountry.toUpperCase(Locale.US);
    }

    public static String formatNumberToKey(String phoneNumber) throws NotAPhoneNumberException {
        try {
            final PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
            final Phonenumber.PhoneNumber parsedNumber = pnu.parse(phoneNumber, sCountry);
            final StringBuffer sb = new StringBuffer();
            sb.append('+')
                .append(parsedNumber.getCountryCode())
                .append(parsedNumber.getNationalNumber());
            return sb.toString();
        } catch (NumberParseException e) {
            // Any parse failure is rethrown as the app's own exception, wrapping the cause.
            throw new NotAPhoneNumberException(e);
        }
    }
}
