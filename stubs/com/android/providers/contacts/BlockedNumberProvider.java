/*
 * Stand-in of the host's blocked-number provider (authority "com.android.blockednumber"), which
 * Robolectric lacks: content://com.android.blockednumber/blocked, and the call asking whether
 * the user may block numbers. Over ContactsDatabaseHelper.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BlockedNumberContract;
import android.provider.BlockedNumberContract.BlockedNumbers;

public class BlockedNumberProvider extends ContentProvider {

    private ContactsDatabaseHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new ContactsDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mOpenHelper.getReadableDatabase().query("blocked", projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mOpenHelper.getWritableDatabase().insert("blocked", null, values);
        getContext().getContentResolver().notifyChange(BlockedNumbers.CONTENT_URI, null);
        return ContentUris.withAppendedId(BlockedNumbers.CONTENT_URI, id);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        if (BlockedNumberContract.METHOD_CAN_CURRENT_USER_BLOCK_NUMBERS.equals(method)) {
            // Always true in this stub, while the platform provider answers by whether the current
            // user may block numbers.
            result.putBoolean(BlockedNumberContract.RES_CAN_BLOCK_NUMBERS, true);
        }
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Throws in this stub, while the platform provider deletes blocked numbers.
        throw new UnsupportedOperationException("Cannot delete " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Cannot update " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
