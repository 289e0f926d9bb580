/*
 * Searches contacts for recipients as the user types and turns a chosen row into a recipient
 * bubble. The filtering framework calls runQueryOnBackgroundThread, which picks a filter URI
 * through hasVanillaPickerFilter and queries the contacts provider for phone rows, plus email rows
 * when MMS is enabled. bindView fills each suggestion row from the cursor, and convertToString
 * builds the text that replaces the typed input. The version check uses a static list of numbers
 * parsed from Build.DISPLAY once, when the class loads; buildVersion and the compare overloads
 * share that list.
 */
package com.sonyericsson.conversations.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.android.mms.MmsConfig;
import com.sonyericsson.conversations.R;

import java.util.ArrayList;

/**
 * RecipientsAdapter
 *
 * Recipients Adapter is Contacts search.
 */
public class RecipientsAdapter extends ResourceCursorAdapter {
    /** Cursor column index. */
    public static final int CONTACT_ID_INDEX = 1;

    /** Cursor column index. */
    public static final int TYPE_INDEX = 2;

    /** Cursor column index. */
    public static final int DATA_INDEX = 3;

    /** Cursor column index. */
    public static final int LABEL_INDEX = 4;

    /** Cursor column index. */
    public static final int NAME_INDEX = 5;

    /**
     * The column order must match the index constants above: 1 contact id, 2 type, 3 number, 4
     * label, 5 display name. For email rows the NUMBER column is the same data column that holds
     * the address, so DATA_INDEX reads addresses too.
     */
    private static final String[] PROJECTION_PHONE_AND_EMAIL = {
        Phone._ID,
        Phone.CONTACT_ID,
        Phone.TYPE,
        Phone.NUMBER,
        Phone.LABEL,
        Phone.DISPLAY_NAME,
        Phone.MIMETYPE,
        Phone.IN_VISIBLE_GROUP
    };

    /**
     * Sorts by name, then groups all rows of one contact together; MIME type descending puts phone
     * rows ahead of email rows within a contact.
     */
    private static final String SORT_ORDER = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC,"
            + Data.CONTACT_ID + " ASC," + Data.MIMETYPE + " DESC";

    private final ContentResolver mContentResolver;
    private final Context mContext;
    private RecipientBubble mSpanString;

    private static final String selectionByNumber = "(" + Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE
            + "')" + " AND " + Contacts.IN_VISIBLE_GROUP + "=1";

    private static final String selectionByNumberOrEmail = "(" + Data.MIMETYPE + "='"
            + Phone.CONTENT_ITEM_TYPE + "'" + " OR " + Data.MIMETYPE + "='"
            + Email.CONTENT_ITEM_TYPE + "')" + " AND " + Contacts.IN_VISIBLE_GROUP + "=1";

    private final Uri DATA_CONTENT_FILTER_URI =
        Uri.withAppendedPath(Data.CONTENT_URI, "filter");

    /**
     * Filled by the static block before any compare(int[]) call; buildVersion clears it, so
     * calling it again replaces the parsed version.
     */
    private static final ArrayList<Integer> VERSION = new ArrayList<Integer>();
    static {
        buildVersion(Build.DISPLAY);
    }

    /**
     * constructor.
     * @param context  is used for resolver.
     * @param bubble  is the object for building recipient bubbles.
     */

    public RecipientsAdapter(Context context, RecipientBubble bubble) {
        super(context, R.layout.recipient_filter_item, null, false);

        mContext = context;
        mContentResolver = context.getContentResolver();
        mSpanString = bubble;
    }

    /**
     * A non-empty filter is URI-encoded before it is appended as a path segment, so characters
     * such as '/' stay inside one segment. An empty or null filter queries all data rows, which
     * the selection then narrows to visible phone or email rows.
     */
    private Uri getConversationFilterUri(String aFilter) {
        Uri aUri;
        if (!TextUtils.isEmpty(aFilter)) {

            if (hasVanillaPickerFilter()) {
                aUri = Uri.withAppendedPath(DATA_CONTENT_FILTER_URI, Uri.encode(aFilter));
            } else {
                aUri = Uri.withAppendedPath(
                        Phone.CONTENT_FILTER_URI, Uri.encode(aFilter));
            }
        } else {
            aUri = Data.CONTENT_URI;
        }
        return aUri;
    }

    @Override
    public final CharSequence convertToString(Cursor cursor) {
        // A row without a number or address gives an empty string, so no bubble is inserted.
        String number = cursor.getString(DATA_INDEX);
        if (number == null) {
            return "";
        }
        number = number.trim();

        String name = cursor.getString(NAME_INDEX);
        if (name == null) {
            name = "";
        } else {
            // The comma-space pair is replaced first so it turns into one space rather than two;
            // this keeps commas out of the name, since a comma follows each bubble.
            name = name.replace(", ", " ");
            name = name.replace(",", " ");
        }

        SpannableStringBuilder sp = new SpannableStringBuilder();

        sp.append(mSpanString.buildRecipientBubble(name, number, mContext));

        // Get out of the span
        sp.append(',');

        return sp;
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        TextView name = (TextView) view.findViewById(R.id.name);
        name.setText(cursor.getString(NAME_INDEX));

        TextView label = (TextView) view.findViewById(R.id.label);
        CharSequence labelText = getLabelText(cursor);

        // A label that is empty or only a single no-break space is treated as absent, and the view
        // is hidden so it takes no space in the row.
        if (labelText.length() == 0
                || (labelText.length() == 1 && labelText.charAt(0) == '\u00A0')) {
            label.setVisibility(View.GONE);
        } else {
            label.setText(labelText);
            label.setVisibility(View.VISIBLE);
        }

        TextView number = (TextView) view.findViewById(R.id.number);
        number.setText(cursor.getString(DATA_INDEX));
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // With no constraint no query runs and the adapter gets a null cursor, which shows no
        // suggestions.
        if (constraint == null) {
            return null;
        }

        String aConstraint = constraint.toString();

        if (MmsConfig.getMmsEnabled()) {
            return mContentResolver.query(getConversationFilterUri(aConstraint),
                    PROJECTION_PHONE_AND_EMAIL, selectionByNumberOrEmail, null, SORT_ORDER);
        }

        return mContentResolver.query(getConversationFilterUri(aConstraint),
                PROJECTION_PHONE_AND_EMAIL, selectionByNumber, null, SORT_ORDER);
    }

    private CharSequence getLabelText(Cursor cursor) {
        CharSequence label = null;
        String data = cursor.getString(DATA_INDEX);
        // Any value containing '@' is labelled with the email type names; everything else uses the
        // phone type names for the same type and custom label columns.
        if (data != null && data.contains("@")) { // Is a Email?
            label = Email.getTypeLabel(mContext.getResources(), cursor.getInt(TYPE_INDEX),
                    cursor.getString(LABEL_INDEX));
        } else {
            label = Phone.getTypeLabel(mContext.getResources(), cursor.getInt(TYPE_INDEX),
                    cursor.getString(LABEL_INDEX));
        }
        return label;
    }

    /**
     * build version.
     * @param vsn string to parse.
     */
    public static void buildVersion(String vsn) {
        String[] version;
        /*
         * The string is split on '.', '-' and ' '; only the numeric parts are of interest.
         */
        version = vsn.split("[.\\- ]");
        VERSION.clear();
        for (int i = 0; i < version.length; i++) {
            try {
                VERSION.add(Integer.valueOf(version[i]));
            } catch (NumberFormatException e) {
                // Keep the trailing digits of a part such as "0alpha3".
                int len;
                for (len = version[i].length() - 1; len >= 0; len--) {
                    char c = version[i].charAt(len);
                    if (!(c >= '0' && c <= '9')) {
                        if (len != (version[i].length() - 1)) {
                            // There were trailing digits.
                            VERSION.add(Integer.valueOf(version[i].substring(len + 1)));
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * compare strings versions.
     * @param version to compare.
     * @return 0 if equal, < 0 if less than ver > 0 if more than option list terminates if the
     * version is exhausted for one set or more. a shorter version is smaller.
     */
    public static int compare(int[] version) {
        int ver = 0;
        int length;
        int off;
        // Compares element by element over the shorter length and stops at the first difference,
        // returning that difference.
        if (VERSION.size() < version.length) {
            length = VERSION.size();
        } else {
            length = version.length;
        }
        for (off = 0; ver == 0 && off < length; off++) {
            ver = VERSION.get(off) - version[off];
        }
        // When the common prefix is equal, the first non-zero extra element decides, so trailing
        // zeros are ignored. Example: parsed [6, 0, 2] against {6, 0} gives 2; parsed [6] against
        // {6, 0} gives 0; parsed [5, 9] against {6, 0} gives -1.
        if (ver == 0) {
            if (off < VERSION.size()) {
                for (ver = 0; ver == 0 && off < VERSION.size(); off++) {
                    ver = VERSION.get(off);
                }
            } else {
                if (off < version.length) {
                    for (ver = 0; ver == 0 && off < version.length; off++) {
                        ver = -version[off];
                    }
                }
            }
        }
        return ver;
    }

    /**
     * compare the version.
     * @param sdkversion api level.
     * @return 0 if equal, < 0 if SDK_INT is lower, > 0 if SDK_INT is higher.
     */
    public static int compare(int sdkversion) {
        return Build.VERSION.SDK_INT - sdkversion;
    }

    /**
     * perform run test for sdk changes.
     * @return true if the data filter URI can be used for the recipient search.
     */
    public static boolean hasVanillaPickerFilter() {
        // True only when the API level is at least 9 and the parsed build number is at least 6.0;
        // otherwise the phone filter URI is used.
        return compare(9) >= 0 && compare(new int[] {6, 0}) >= 0;
    }
}
