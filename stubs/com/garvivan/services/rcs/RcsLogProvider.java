// Stand-in of the RCS service's log provider: the chat message, group chat, file transfer, group
// delivery, contact and history logs that the service keeps and its clients read, in an in-memory
// SQLite database. Register it for AUTHORITY (e.g. Robolectric.setupContentProvider) where the RCS
// service would run. Rows of a log are addressed as content://AUTHORITY/<log>/<id>; the history
// log joins the logs of the providers given as "provider" query parameters (0 group chat, 1 chat
// message, 2 file transfer).
package com.garvivan.services.rcs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RcsLogProvider extends ContentProvider {

    public static final String AUTHORITY = "com.garvivan.services.rcs.log";

    private static final String ENTRY = "chat_id TEXT, contact TEXT, direction INTEGER,"
            + " mime_type TEXT, reason_code INTEGER DEFAULT 0, read_status INTEGER DEFAULT 0,"
            + " timestamp INTEGER, timestamp_sent INTEGER, timestamp_delivered INTEGER DEFAULT 0,"
            + " timestamp_displayed INTEGER DEFAULT 0, expired_delivery INTEGER DEFAULT 0";

    private SQLiteDatabase mDb;

    public static Uri uri(String log) {
        return Uri.parse("content://" + AUTHORITY + "/" + log);
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE message (msg_id TEXT PRIMARY KEY, content TEXT,"
                + " location_picture TEXT, status INTEGER, " + ENTRY + ")");
        mDb.execSQL("CREATE TABLE filetransfer (ft_id TEXT PRIMARY KEY, file TEXT, filename TEXT,"
                + " filesize INTEGER, fileicon TEXT, state INTEGER, " + ENTRY + ")");
        mDb.execSQL("CREATE TABLE groupchat (chat_id TEXT PRIMARY KEY, contact TEXT, subject TEXT,"
                + " participants TEXT, state INTEGER, reason_code INTEGER DEFAULT 0,"
                + " direction INTEGER, timestamp INTEGER)");
        mDb.execSQL("CREATE TABLE groupdelivery (id TEXT, chat_id TEXT, contact TEXT,"
                + " status INTEGER, reason_code INTEGER DEFAULT 0,"
                + " timestamp_delivered INTEGER DEFAULT 0, timestamp_displayed INTEGER DEFAULT 0)");
        mDb.execSQL("CREATE TABLE contact (contact TEXT PRIMARY KEY, display_name TEXT,"
                + " file_transfer INTEGER DEFAULT 0, geoloc_push INTEGER DEFAULT 0)");
        // The casts give provider_id a type, so it matches the "provider" values given as text.
        mDb.execSQL("CREATE VIEW history AS SELECT CAST(1 AS INTEGER) AS provider_id,"
                + " msg_id AS id, chat_id, contact, direction, mime_type, content,"
                + " NULL AS filename, NULL AS filesize, location_picture, status, reason_code,"
                + " read_status, timestamp, timestamp_sent, timestamp_delivered,"
                + " timestamp_displayed, expired_delivery FROM message"
                + " UNION ALL SELECT CAST(2 AS INTEGER), ft_id, chat_id, contact, direction,"
                + " mime_type, file, filename, filesize, NULL, state, reason_code, read_status,"
                + " timestamp, timestamp_sent, timestamp_delivered, timestamp_displayed,"
                + " expired_delivery FROM filetransfer"
                + " UNION ALL SELECT CAST(0 AS INTEGER), chat_id, chat_id, contact, direction,"
                + " NULL, subject, NULL, NULL, NULL, state, reason_code, 0, timestamp, timestamp,"
                + " 0, 0, 0 FROM groupchat");
        return true;
    }

    private static String key(String log) {
        switch (log) {
            case "message":
                return "msg_id";
            case "filetransfer":
                return "ft_id";
            case "groupchat":
                return "chat_id";
            case "contact":
                return "contact";
            default:
                return "id";
        }
    }

    /**
     * The where clause for a uri and a selection; the values it takes are added to args.
     */
    private static String where(Uri uri, String selection, List<String> args) {
        StringBuilder where = new StringBuilder(TextUtils.isEmpty(selection)
                ? "1" : "(" + selection + ")");
        List<String> segments = uri.getPathSegments();
        if (segments.size() > 1) {
            where.append(" AND ").append(key(segments.get(0))).append("=?");
            args.add(segments.get(1));
        }
        List<String> providers = uri.getQueryParameters("provider");
        if (!providers.isEmpty()) {
            where.append(" AND provider_id IN (")
                    .append(TextUtils.join(",", Collections.nCopies(providers.size(), "?")))
                    .append(")");
            args.addAll(providers);
        }
        return where.toString();
    }

    private static List<String> args(String[] selectionArgs) {
        return selectionArgs == null
                ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(selectionArgs));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> args = args(selectionArgs);
        String where = where(uri, selection, args);
        return mDb.query(uri.getPathSegments().get(0), projection, where,
                args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String log = uri.getPathSegments().get(0);
        mDb.insertOrThrow(log, null, values);
        return Uri.withAppendedPath(uri, values.getAsString(key(log)));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = args(selectionArgs);
        return mDb.update(uri.getPathSegments().get(0), values, where(uri, selection, args),
                args.toArray(new String[0]));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = args(selectionArgs);
        return mDb.delete(uri.getPathSegments().get(0), where(uri, selection, args),
                args.toArray(new String[0]));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * The rows of a log the service reads back; a storage failure is the service's own.
     */
    public static List<ContentValues> rows(ContentResolver resolver, Uri uri, String selection,
            String... selectionArgs) throws RcsPersistentStorageException {
        List<ContentValues> rows = new ArrayList<>();
        try (Cursor cursor = resolver.query(uri, null, selection, selectionArgs, null)) {
            if (cursor == null) {
                throw new RcsPersistentStorageException("No RCS log at " + uri);
            }
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
        } catch (RuntimeException e) {
            throw new RcsPersistentStorageException(e.getMessage());
        }
        return rows;
    }

    /**
     * The one row of a log entry; an entry the log does not hold is a storage error.
     */
    public static ContentValues row(ContentResolver resolver, Uri uri)
            throws RcsPersistentStorageException {
        List<ContentValues> rows = rows(resolver, uri, null);
        if (rows.isEmpty()) {
            throw new RcsPersistentStorageException("No RCS log entry " + uri);
        }
        return rows.get(0);
    }

    public static void insert(ContentResolver resolver, Uri uri, ContentValues values)
            throws RcsPersistentStorageException {
        try {
            if (resolver.insert(uri, values) == null) {
                throw new RcsPersistentStorageException("No RCS log at " + uri);
            }
        } catch (RuntimeException e) {
            throw new RcsPersistentStorageException(e.getMessage());
        }
    }

    public static int update(ContentResolver resolver, Uri uri, ContentValues values,
            String selection, String... selectionArgs) throws RcsPersistentStorageException {
        try {
            return resolver.update(uri, values, selection, selectionArgs);
        } catch (RuntimeException e) {
            throw new RcsPersistentStorageException(e.getMessage());
        }
    }

    public static int delete(ContentResolver resolver, Uri uri, String selection,
            String... selectionArgs) throws RcsPersistentStorageException {
        try {
            return resolver.delete(uri, selection, selectionArgs);
        } catch (RuntimeException e) {
            throw new RcsPersistentStorageException(e.getMessage());
        }
    }
}
