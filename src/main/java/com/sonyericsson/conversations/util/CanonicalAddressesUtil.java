package com.sonyericsson.conversations.util;

import android.content.Context;
import android.database.Cursor;

import com.sonyericsson.provider.TelephonyExtra;

import java.util.HashMap;

/**
 * Class to help use common operations with Canonical Addresses
 */
public final class CanonicalAddressesUtil {

    /**
     * Get Canonical address from given recipientId
     *
     * @param context The context
     * @param recipientsId A string representing the recipient id
     * @return The address for the recipient id, or an empty string if none is found
     */
    public static String getAddressesForRecipientIds(Context context, String recipientsId) {
        // Throws NullPointerException on null; only the empty string is treated as "no recipient".
        if (recipientsId.isEmpty()) {
            return "";
        }

        String AddressColumn = "address";
        String[] projection = {AddressColumn};
        String selectionArgs[] = new String[] {recipientsId};

        // Matches a single row by id; the id is bound as an argument, not concatenated into the
        // selection.
        Cursor cursor = context.getContentResolver().query(
                TelephonyExtra.CanonicalAddresses.CONTENT_URI, projection,
               "_id" + "=? ", selectionArgs, null);

        try {
            // Only the first matching row is used; a null cursor or no row falls through to the
            // empty string.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(AddressColumn));
            }
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }

        return "";
    }

    /**
     * Get Canonical addresses
     *
     * @param context The context
     * @return A map from id to address
     */
    public static HashMap<String, String> getAddressesForRecipient(Context context) {
        HashMap<String, String> addresses = new HashMap<String, String>();

        String IdColumn = "_id";
        String AddressColumn = "address";
        String[] projection = {IdColumn, AddressColumn};
        String selection = null;
        String selectionArgs[] = null;

        // No selection, so every canonical address row is read into memory.
        Cursor cursor = context.getContentResolver().query(
                TelephonyExtra.CanonicalAddresses.CONTENT_URI, projection,
                selection, selectionArgs, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        String id = cursor.getString(cursor.getColumnIndex(IdColumn));
                        String contact = cursor.getString(cursor.getColumnIndex(AddressColumn));
                        // Duplicate ids keep the last address seen; a null cursor yields an empty
                        // map.
                        addresses.put(id, contact);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        return addresses;
    }
}
