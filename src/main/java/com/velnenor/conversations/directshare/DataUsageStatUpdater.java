/*
 * Looks up the _id of every contact data row of the given kind whose number or address equals one
 * of the given values. It then sends one usage-feedback update naming all of those rows. The phone
 * and email methods differ only in the MIME type and the column they pass to update.
 */
package com.velnenor.conversations.directshare;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tells the contacts store that the contact data rows with the given phone numbers or e-mail
 * addresses were used for a message, so that they rank higher as frequent contacts.
 */
final class DataUsageStatUpdater {

    private final ContentResolver mResolver;

    DataUsageStatUpdater(Context context) {
        mResolver = context.getContentResolver();
    }

    void updateWithPhoneNumber(List<String> phoneNumbers) {
        update(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumbers);
    }

    void updateWithAddress(List<String> addresses) {
        update(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Email.ADDRESS, addresses);
    }

    private void update(String mimeType, String column, List<String> values) {
        // The MIME type goes first to fill the first placeholder; two numbers give one placeholder
        // for the type and IN (?,?) for the numbers, three arguments in all.
        List<String> args = new ArrayList<String>(values);
        args.add(0, mimeType);
        String selection = ContactsContract.Data.MIMETYPE + " = ? AND " + column + " IN ("
                + TextUtils.join(",", Collections.nCopies(values.size(), "?")) + ")";
        List<String> dataIds = new ArrayList<String>();
        try (Cursor cursor = mResolver.query(ContactsContract.Data.CONTENT_URI,
                new String[] {ContactsContract.Data._ID}, selection,
                args.toArray(new String[args.size()]), null)) {
            // A null cursor counts as no rows.
            while (cursor != null && cursor.moveToNext()) {
                dataIds.add(cursor.getString(0));
            }
        }
        // With no matching row nothing is reported.
        if (dataIds.isEmpty()) {
            return;
        }
        // All the ids go into one path segment joined by commas, so ids 4 and 9 give a path ending
        // in 4,9. The update is marked as long-text use and carries no values.
        mResolver.update(ContactsContract.DataUsageFeedback.FEEDBACK_URI.buildUpon()
                .appendPath(TextUtils.join(",", dataIds))
                .appendQueryParameter(ContactsContract.DataUsageFeedback.USAGE_TYPE,
                        ContactsContract.DataUsageFeedback.USAGE_TYPE_LONG_TEXT)
                .build(), new ContentValues(), null, null);
    }
}
