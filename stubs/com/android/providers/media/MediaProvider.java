/*
 * Stand-in of the host's media store (MediaStore, authority "media"), which Robolectric lacks:
 * one table of files, each row in the collection (images, video, audio, downloads) it was
 * inserted through; the "file" collection holds them all. A row's file lies in the external
 * storage directory under its relative path and display name, unless the row names its own _data
 * path; openFile opens that file.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public final class MediaProvider extends ContentProvider {

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // With no database name the table lives only in memory, so its rows last as long as this
        // provider, unlike the platform's store, which keeps them on disk.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, collection TEXT,"
                        + " _data TEXT, _display_name TEXT, title TEXT, mime_type TEXT,"
                        + " relative_path TEXT, _size INTEGER, date_added INTEGER,"
                        + " datetaken INTEGER, is_pending INTEGER DEFAULT 0,"
                        + " mini_thumb_magic INTEGER, is_notification INTEGER DEFAULT 0,"
                        + " is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
                        + " is_music INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The row a URI names by its last segment, or null for a whole collection. */
    private static String rowId(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? last : null;
    }

    /** The collection of a URI, e.g. "images" for content://media/external/images/media. */
    private static String collection(Uri uri) {
        return uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : "file";
    }

    /** The selection, narrowed to the URI's row or collection. */
    private static String where(Uri uri, String selection) {
        String scope = rowId(uri) != null ? "_id = ?"
                : "file".equals(collection(uri)) ? null : "collection = ?";
        if (scope == null || selection == null) {
            return scope == null ? selection : scope;
        }
        return scope + " AND (" + selection + ")";
    }

    /** The selection's arguments, after the one of the URI's row or collection. */
    private static String[] args(Uri uri, String[] selectionArgs) {
        String scope = rowId(uri) != null ? rowId(uri)
                : "file".equals(collection(uri)) ? null : collection(uri);
        if (scope == null) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = scope;
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mHelper.getReadableDatabase().query("files", projection, where(uri, selection),
                args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("collection", collection(uri));
        if (!row.containsKey(MediaStore.MediaColumns.DATA)) {
            String relativePath = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
            // Any collection takes any relative path here, and a row without one goes to Download;
            // the platform rejects a directory that the collection does not allow.
            File dir = new File(Environment.getExternalStorageDirectory(),
                    relativePath != null ? relativePath : Environment.DIRECTORY_DOWNLOADS);
            dir.mkdirs();
            row.put(MediaStore.MediaColumns.DATA, new File(dir,
                    row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
        }
        long id = mHelper.getWritableDatabase().insert("files", null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update("files", values, where(uri, selection),
                args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete("files", where(uri, selection),
                args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor c = query(uri, new String[] {MediaStore.MediaColumns.MIME_TYPE}, null, null,
                null)) {
            return rowId(uri) != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null,
                null)) {
            if (rowId(uri) == null || !c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)),
                    ParcelFileDescriptor.parseMode(mode));
        }
    }
}
