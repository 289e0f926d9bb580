package com.velnenor.android.vcard;

import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * One contact read from a vCard: its name, phone numbers and email addresses.
 */
public class VCardEntry {

    public static final class PhoneData {
        public final String mNumber;
        /** A {@link Phone} TYPE_* value. */
        public final int mType;

        PhoneData(String number, int type) {
            mNumber = number;
            mType = type;
        }
    }

    public static final class EmailData {
        public final String mAddress;
        /** An {@link Email} TYPE_* value. */
        public final int mType;

        EmailData(String address, int type) {
            mAddress = address;
            mType = type;
        }
    }

    /** Null while the card has no phone number. */
    public List<PhoneData> mPhoneList;
    /** Null while the card has no email address. */
    public List<EmailData> mEmailList;
    private String mFormattedName;
    private String mStructuredName;

    /**
     * @return the formatted name (FN), else the parts of the structured name (N) in the order
     *         prefix, given, middle, family, suffix; null when the card has neither
     */
    public String getDisplayName() {
        // An empty FN falls back to the structured name, which may itself be null.
        return !TextUtils.isEmpty(mFormattedName) ? mFormattedName : mStructuredName;
    }

    /**
     * Takes one property of the card.
     *
     * @param name the property name in upper case
     * @param types its TYPE parameters in upper case
     * @param values its values, split at ';' for structured properties
     */
    void addProperty(String name, Set<String> types, List<String> values) {
        // values must hold at least one element, or get(0) throws. FN, TEL and EMAIL use only this
        // first value, trimmed.
        String value = values.get(0).trim();
        switch (name) {
            case "FN":
                // A later FN replaces an earlier one. The same holds for N.
                mFormattedName = value;
                break;
            case "N":
                // N is family;given;middle;prefix;suffix.
                int[] order = {3, 1, 2, 0, 4};
                StringBuilder sb = new StringBuilder();
                for (int i : order) {
                    // Missing or blank parts are skipped, so there are no double spaces. A short
                    // list such as "Doe;John" gives "John Doe".
                    if (i < values.size() && !values.get(i).trim().isEmpty()) {
                        sb.append(sb.length() > 0 ? " " : "").append(values.get(i).trim());
                    }
                }
                // With every part empty it stays null, so getDisplayName can return null.
                mStructuredName = sb.length() > 0 ? sb.toString() : null;
                break;
            case "TEL":
                // Empty numbers are dropped. The list is created on first use, so null means the
                // card has none.
                if (!value.isEmpty()) {
                    if (mPhoneList == null) {
                        mPhoneList = new ArrayList<>();
                    }
                    mPhoneList.add(new PhoneData(value, getPhoneType(types)));
                }
                break;
            case "EMAIL":
                if (!value.isEmpty()) {
                    if (mEmailList == null) {
                        mEmailList = new ArrayList<>();
                    }
                    // HOME wins when both HOME and WORK are given.
                    int type = types.contains("HOME") ? Email.TYPE_HOME
                            : types.contains("WORK") ? Email.TYPE_WORK : Email.TYPE_OTHER;
                    mEmailList.add(new EmailData(value, type));
                }
                break;
            default:
                break;
        }
    }

    private static int getPhoneType(Set<String> types) {
        // FAX is checked first: FAX with HOME is a home fax, any other FAX a work fax. CELL is
        // checked before WORK, so CELL with WORK is mobile.
        if (types.contains("FAX")) {
            return types.contains("HOME") ? Phone.TYPE_FAX_HOME : Phone.TYPE_FAX_WORK;
        } else if (types.contains("CELL")) {
            return Phone.TYPE_MOBILE;
        } else if (types.contains("PAGER")) {
            return Phone.TYPE_PAGER;
        } else if (types.contains("WORK")) {
            return Phone.TYPE_WORK;
        } else if (types.contains("HOME")) {
            return Phone.TYPE_HOME;
        }
        return Phone.TYPE_OTHER;
    }
}
