/*
 * Wraps the platform content resolver so that each query and stream open is logged in debug
 * builds, and so that a query returning null surfaces as an SQLiteException rather than a null
 * cursor.
 */
package com.velnenor.jms;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.velnenor.jms.util.LogUtil;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class ContentResolver {
    public final android.content.ContentResolver mContentResolver;

    public ContentResolver(android.content.ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }

    public final Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        if (LogUtil.DEBUG)
            LogUtil.log(selection).add(" ").add(uri).flushAsDebug();
        Cursor cursor = mContentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        // The platform query can return null; throwing here means every caller gets a non-null
        // cursor and needs no null check of its own.
        if (cursor == null)
            throw new SQLiteException("Unable to get cursor from provider uri '" + uri + "'!");
        return cursor;
    }

    public final InputStream openInputStream(Uri uri) throws FileNotFoundException {
        if (LogUtil.DEBUG)
            LogUtil.log(uri).flushAsDebug();
        return mContentResolver.openInputStream(uri);
    }
}
