/*
 * Stand-in of the host's MMS provider (authority "mms"), which Robolectric lacks: content://mms,
 * its boxes, /<id>/part, /<id>/addr, /part/<id> (its data in a file of the app's own storage),
 * /report-status/<id> and /rate, over the tables of MmsSmsDatabaseHelper.
 */
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.Telephony.Mms;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MmsProvider extends ContentProvider {

    /** Path of each message box; its index is the box's number. */
    private static final List<String> BOXES = Arrays.asList(
            "", "inbox", "sent", "drafts", "outbox");

    private MmsSmsDatabaseHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = MmsSmsDatabaseHelper.getInstance(getContext());
        return true;
    }

    /** The table a URI is about. */
    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        String last = path.isEmpty() ? "" : path.get(path.size() - 1);
        if ("part".equals(last) || (!path.isEmpty() && "part".equals(path.get(0)))) {
            return "part";
        }
        return "addr".equals(last) ? "addr" : ("rate".equals(last) ? "rate" : "pdu");
    }

    /** Fills args with the values of the constraint that the URI puts on its table. */
    private static String constraint(Uri uri, List<String> args) {
        List<String> path = uri.getPathSegments();
        String first = path.isEmpty() ? "" : path.get(0);
        String second = path.size() > 1 ? path.get(1) : null;
        int box = BOXES.indexOf(first);
        if (box > 0) {
            args.add(String.valueOf(box));
            if (second == null) {
                return "msg_box = ?";
            }
            args.add(second);
            return "msg_box = ? AND _id = ?";
        }
        if (first.isEmpty() || "rate".equals(first) || ("part".equals(first) && second == null)) {
            return null;
        }
        if ("part".equals(first)) {
            args.add(second);
            return "_id = ?";
        }
        if (!TextUtils.isDigitsOnly(first)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        args.add(first);
        if (second == null) {
            return "_id = ?";
        }
        return "part".equals(second) ? "mid = ?" : "msg_id = ?";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        List<String> path = uri.getPathSegments();
        if (!path.isEmpty() && "report-status".equals(path.get(0))) {
            return db.rawQuery("SELECT a.address AS address, d.st AS delivery_status,"
                    + " d.read_status AS read_status FROM pdu d JOIN addr a"
                    + " ON a.msg_id = d._id AND a.type = 151 WHERE d.m_type = 134"
                    + " AND d.m_id = (SELECT m_id FROM pdu WHERE _id = ?)",
                    new String[] {path.get(1)});
        }
        List<String> args = new ArrayList<>();
        String where = MmsSmsDatabaseHelper.where(constraint(uri, args), selection);
        String table = table(uri);
        if (sortOrder == null && "pdu".equals(table)) {
            sortOrder = Mms.DEFAULT_SORT_ORDER;
        }
        Cursor c = db.query(table, projection, where,
                MmsSmsDatabaseHelper.args(args, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues(initialValues);
        String table = table(uri);
        List<String> path = uri.getPathSegments();
        if ("part".equals(table)) {
            values.put(Mms.Part.MSG_ID, Long.parseLong(path.get(0)));
            if (!values.containsKey(Mms.Part.TEXT)) {
                File dir = getContext().getDir("parts", 0);
                values.put(Mms.Part._DATA, new File(dir, "PART_" + System.nanoTime()).getPath());
            }
        } else if ("addr".equals(table)) {
            values.put(Mms.Addr.MSG_ID, Long.parseLong(path.get(0)));
        } else if ("pdu".equals(table)) {
            int box = path.isEmpty() ? -1 : BOXES.indexOf(path.get(0));
            if (box > 0) {
                values.put(Mms.MESSAGE_BOX, box);
            }
            if (values.getAsLong(Mms.DATE) == null) {
                values.put(Mms.DATE, System.currentTimeMillis() / 1000L);
            }
        }
        long id = db.insert(table, null, values);
        if (id < 0) {
            return null;
        }
        Uri result = "part".equals(table)
                ? Uri.parse("content://mms/part/" + id)
                : ContentUris.withAppendedId("pdu".equals(table) ? Mms.CONTENT_URI : uri, id);
        mOpenHelper.notifyChange(result);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> path = uri.getPathSegments();
        if (!path.isEmpty() && "resetFilePerm".equals(path.get(0))) {
            // The part files are the app's own here: there is no permission to reset.
            return 0;
        }
        List<String> args = new ArrayList<>();
        String where = MmsSmsDatabaseHelper.where(constraint(uri, args), selection);
        int count = mOpenHelper.getWritableDatabase().update(table(uri), values, where,
                MmsSmsDatabaseHelper.args(args, selectionArgs));
        if (count > 0) {
            mOpenHelper.notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String where = MmsSmsDatabaseHelper.where(constraint(uri, args), selection);
        String table = table(uri);
        String[] whereArgs = MmsSmsDatabaseHelper.args(args, selectionArgs);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = "pdu".equals(table) || "part".equals(table)
                ? MmsSmsDatabaseHelper.delete(db, table, where, whereArgs)
                : db.delete(table, where, whereArgs);
        if (count > 0) {
            mOpenHelper.notifyChange(uri);
        }
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String data = null;
        try (Cursor c = query(uri, new String[] {Mms.Part._DATA}, null, null, null)) {
            if (c.moveToFirst()) {
                data = c.getString(0);
            }
        }
        if (data == null) {
            throw new FileNotFoundException("No data for " + uri);
        }
        return ParcelFileDescriptor.open(new File(data), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // The platform gives message and part URIs a MIME type, with a part's type taken from its
        // ct column, but this stub gives null for every URI.
        return null;
    }
}
