package com.sonyericsson.conversations.ui.recipientlist;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.widget.Filter;

import com.android.ex.chips.BaseRecipientAdapter;
import com.android.ex.chips.RecipientEntry;
import com.android.mms.MmsConfig;
import com.sonyericsson.conversations.util.RecipientEntryUtil;
import com.velnenor.conversations.util.AddressUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The {@code RecipientDropdownAdapter} is used with the dropdown that occurs when
 * a user searches for recipients.
 *
 * @see RecipientEntryUtil#createRecipientEntryForCursor(Cursor, boolean).
 */
public final class RecipientDropdownAdapter extends BaseRecipientAdapter {

    /**
     * The columns to use in the cursor.
     *
     * @see RecipientEntryUtil#createRecipientEntryForCursor(Cursor, boolean)
     */
    private static final String[] PROJECTION = {
            Phone._ID,                     // 0
            Phone.CONTACT_ID,              // 1
            Phone.LOOKUP_KEY,              // 2
            Phone.DISPLAY_NAME_PRIMARY,    // 3
            Phone.PHOTO_THUMBNAIL_URI,     // 4
            Phone.NUMBER,                  // 5
            Phone.TYPE,                    // 6
            Phone.LABEL,                   // 7
            Phone.MIMETYPE,                // 8
            Phone.IN_VISIBLE_GROUP,        // 9
    };

    /**
     * Creates a {@code RecipientDropdownAdapter} object.
     *
     * @param context
     *            reference to the apps context for accessing system resources
     */
    public RecipientDropdownAdapter(Context context) {
        // The limit of Integer.MAX_VALUE leaves the number of results unbounded.
        super(context, Integer.MAX_VALUE, 1);

        // Photos come from the app's own image handler as JPEG bytes instead of the library
        // default.
        mPhotoManager = new CustomPhotoManager(context);
    }

    @Override
    public Filter getFilter() {
        return new ContactFilter();
    }

    /**
     * Queries the phone data rows matching the given destination, or all data rows if it is empty.
     */
    private static Cursor getSpecifyContactData(Context context, String destination) {
        // An empty destination queries all data rows; otherwise the phone filter URI matches the
        // encoded text.
        Uri uri = TextUtils.isEmpty(destination) ? ContactsContract.Data.CONTENT_URI
                : Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(destination));

        // Only phone rows are kept. Rows are sorted by name then contact id, so all numbers of one
        // contact are adjacent, which the first-level logic in performFiltering relies on.
        return context.getContentResolver().query(uri, PROJECTION,
                "(mimetype='vnd.android.cursor.item/phone_v2')", null,
                "display_name COLLATE LOCALIZED ASC,contact_id ASC,mimetype DESC");
    }

    @Override
    public void getMatchingRecipients(ArrayList<String> addresses,
            BaseRecipientAdapter.RecipientMatchCallback callback) {
        Set<String> destinations = new HashSet<>();

        for (String address : addresses) {
            // The first locale in the current configuration is used to lowercase before
            // tokenizing.
            Locale locale = mContext.getResources().getConfiguration().getLocales().get(0);
            Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(address.toLowerCase(locale));

            // The RFC 822 address part is used when a token is found, so "Name <a@b>" and "a@b"
            // collapse into one entry in the set; otherwise the raw address is kept.
            destinations.add(tokens.length > 0 ? tokens[0].getAddress() : address);
        }

        Map<String, RecipientEntry> matches = new HashMap<>();

        for (String destination : destinations) {
            // Only the first matching row becomes the entry for each destination; destinations
            // with no match are absent from the map.
            try (Cursor cursor = getSpecifyContactData(mContext, destination)) {
                if (cursor != null && cursor.moveToFirst()) {
                    matches.put(destination,
                            RecipientEntryUtil.createRecipientEntryForCursor(cursor, true));
                }
            }
        }

        callback.matchesFound(matches);
    }

    /**
     * A {@code ContactFilter} filter constraints against a query and populates the adapter.
     *
     */
    @SuppressWarnings("synthetic-access")
    final class ContactFilter extends Filter {

        /**
         * The {@code RecipientEntryComparator} is used to sort the drop-down items.
         *
         * @see ContactFilter#performFiltering(CharSequence)
         */
        final class RecipientEntryComparator implements Comparator<Object> {

            private final Collator mCollator;

            /**
             * Creates {@code RecipientEntryComparator} object.
             */
            RecipientEntryComparator() {
                mCollator = Collator.getInstance(Locale.getDefault());
                // At primary strength, case and accent differences are ignored when names are
                // compared.
                mCollator.setStrength(Collator.PRIMARY);
            }

            /**
             * Compares two {@link RecipientEntry}: entries sending to the typed destination
             * first, then by display name, contact id and first level entries first.
             *
             * @param lhs the entry on the left side of the instance
             * @param rhs the entry on the right side of the instance
             * @return a negative integer, zero, or a positive integer as the left-side object
             *          field is less than, equal to, or greater than the right-side object field.
             */
            @Override
            public int compare(Object lhs, Object rhs) {
                RecipientEntry tempLeft = (RecipientEntry) lhs;
                RecipientEntry tempRight = (RecipientEntry) rhs;

                boolean lhsIsUserEntry = RecipientEntryUtil.isSendToDestinationContact(tempLeft);
                boolean rhsIsUserEntry = RecipientEntryUtil.isSendToDestinationContact(tempRight);

                // The entry that sends to exactly the typed text always sorts ahead of every
                // contact entry.
                if (lhsIsUserEntry != rhsIsUserEntry) {
                    return (lhsIsUserEntry) ? -1 : 1;
                }

                int compare = mCollator.compare(tempLeft.mDisplayName, tempRight.mDisplayName);

                if (compare != 0) {
                    return compare;
                }

                compare = Long.compare(tempLeft.mContactId, tempRight.mContactId);

                if (compare != 0) {
                    return compare;
                }

                // Within one contact, the first-level entry sorts before its other numbers.
                if (tempLeft.mIsFirstLevel == tempRight.mIsFirstLevel) {
                    return 0;
                }

                return tempLeft.mIsFirstLevel ? -1 : 1;
            }

        }

        /**
         * The {@link Comparator} that is used to sort the list of entries.
         */
        private final RecipientEntryComparator mComparator = new RecipientEntryComparator();

        /**
         * @return a {@link FilterResults} containing destinations that matches
         *         the given {@link CharSequence}.
         * @see RecipientEntryUtil#createRecipientEntryForCursor(Cursor, boolean)
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // Empty input clears the temporary entries and returns results whose values are null,
            // which publishResults shows as an empty list.
            if (TextUtils.isEmpty(constraint)) { // No data to match, return
                mTempEntries = null;
                return results;
            }

            String constraintString = constraint.toString();
            Context context = mContext;

            Cursor cursor = null;

            if (!TextUtils.isEmpty(constraintString)) {
                cursor = getSpecifyContactData(context, constraintString);
            }

            if (cursor != null) {
                try {
                    List<RecipientEntry> entries = new ArrayList<>();

                    // The typed text itself is offered as a selectable entry when it is a valid
                    // address, ahead of contact matches after sorting.
                    if (AddressUtil.isValidAddress(constraintString, MmsConfig.getMmsEnabled())) {
                        RecipientEntry constraintEntry =
                                RecipientEntry.constructTopLevelEntry(
                                        null, 40, constraintString, -1, null, -1001, -1001, null,
                                        null, RecipientEntryUtil.isImContact(constraintString));

                        entries.add(constraintEntry);
                    }

                    final int columnIndexContactId = cursor.getColumnIndex(Phone.CONTACT_ID);
                    final int columnIndexPhoneType = cursor.getColumnIndex(Phone.TYPE);
                    final Set<Long> seen = new HashSet<>();

                    // moveToNext before the first read skips row 0, so the first query row is
                    // never added as an entry.
                    while (cursor.moveToNext()) {
                        long nextId = -1;

                        // Peeks at the next row's contact id, then moves back, so the current row
                        // can tell whether it is the last row of its contact.
                        if (!cursor.isLast()) {
                            cursor.moveToNext();
                            nextId = cursor.getLong(columnIndexContactId);
                            cursor.moveToPrevious();
                        }

                        final long currentId = cursor.getLong(columnIndexContactId);
                        final boolean isMobileNumber = cursor.getInt(columnIndexPhoneType)
                                == Phone.TYPE_MOBILE;
                        boolean isFirstLevel = false;

                        // A contact's first level goes to its first mobile number, or else to its
                        // last row. The seen set limits it to one per contact; for example, rows
                        // home, mobile, work give the mobile row first level.
                        if (currentId != nextId || isMobileNumber) {
                            if (!seen.contains(currentId)) {
                                seen.add(currentId);
                                isFirstLevel = true;
                            }
                        }

                        entries.add(RecipientEntryUtil.createRecipientEntryForCursor(cursor,
                                isFirstLevel));
                    }

                    Collections.sort(entries, mComparator);

                    results.values = entries;
                    // Count is set to 1 for any result, whatever the list size; the list itself is
                    // in values.
                    results.count = 1;
                } finally {
                    cursor.close();
                }
            }

            return results;
        }

        /**
         * Publishes the results to {@link BaseRecipientAdapter} by calling
         * {@link BaseRecipientAdapter#updateEntries(List)}.
         *
         * @param constraint the constraint used in the
         *                   {@link #performFiltering(CharSequence) filter}
         * @param results    the {@link FilterResults} containing the matched entries
         */
        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            mCurrentConstraint = constraint;
            // Clears the temporary list before the new entries replace the shown list.
            mTempEntries = null;

            if (results.values == null) {
                updateEntries(Collections.<RecipientEntry>emptyList());
            } else {
                List<RecipientEntry> entries = (List<RecipientEntry>) results.values;
                updateEntries(entries);
            }
        }
    }

}
