/*
 * Stand-in of the host's SMS provider (authority "sms"), which Robolectric lacks: content://sms,
 * its boxes, /conversations/<thread>, /status/<id>, /backup-restore and /multiple-drafts, over
 * the tables of MmsSmsDatabaseHelper. content://sms/icc and /icc_subId/<slot> stand for the SIM
 * card's messages; the start or a test puts them in by inserting there.
 */
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Telephony.Sms;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SmsProvider extends ContentProvider {

    /** Path of each message box; its index is the box's type. */
    private static final List<String> BOXES = Arrays.asList(
            "", "inbox", "sent", "draft", "outbox", "failed", "queued");

    private MmsSmsDatabaseHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = MmsSmsDatabaseHelper.getInstance(getContext());
        return true;
    }

    private static boolean isIcc(Uri uri) {
        List<String> path = uri.getPathSegments();
        return !path.isEmpty() && path.get(0).startsWith("icc");
    }

    /** Fills args with the values of the constraint that the URI puts on its table. */
    private static String constraint(Uri uri, List<String> args) {
        List<String> path = uri.getPathSegments();
        if (path.isEmpty() || "backup-restore".equals(path.get(0))) {
            return null;
        }
        String first = path.get(0);
        if (isIcc(uri)) {
            String where = null;
            if ("icc_subId".equals(first)) {
                args.add(path.get(1));
                where = "sub_id = ?";
            }
            if (path.size() == ("icc".equals(first) ? 2 : 3)) {
                args.add(path.get(path.size() - 1));
                where = MmsSmsDatabaseHelper.where(where, "index_on_icc = ?");
            }
            return where;
        }
        if ("conversations".equals(first)) {
            args.add(path.get(1));
            return "thread_id = ?";
        }
        String where = null;
        int box = BOXES.indexOf(first);
        if (box > 0) {
            args.add(String.valueOf(box));
            where = "type = ?";
        } else if (!TextUtils.isDigitsOnly(first) && !"status".equals(first)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String last = path.get(path.size() - 1);
        if (TextUtils.isDigitsOnly(last)) {
            args.add(last);
            where = MmsSmsDatabaseHelper.where(where, "_id = ?");
        }
        return where;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> args = new ArrayList<>();
        String where = MmsSmsDatabaseHelper.where(constraint(uri, args), selection);
        String table = isIcc(uri) ? "icc" : "sms";
        if (sortOrder == null && !isIcc(uri)) {
            sortOrder = Sms.DEFAULT_SORT_ORDER;
        }
        Cursor c = mOpenHelper.getReadableDatabase().query(table, projection, where,
                MmsSmsDatabaseHelper.args(args, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues(initialValues);
        List<String> path = uri.getPathSegments();
        if (isIcc(uri)) {
            if (path.size() > 1) {
                values.put(Sms.SUBSCRIPTION_ID, path.get(1));
            }
            long id = db.insert("icc", null, values);
            return id < 0 ? null : ContentUris.withAppendedId(uri, id);
        }
        String first = path.isEmpty() ? "" : path.get(0);
        int box = "multiple-drafts".equals(first) ? Sms.MESSAGE_TYPE_DRAFT : BOXES.indexOf(first);
        if (box > 0) {
            values.put(Sms.TYPE, box);
        } else if (!values.containsKey(Sms.TYPE)) {
            values.put(Sms.TYPE, Sms.MESSAGE_TYPE_INBOX);
        }
        if (values.getAsLong(Sms.DATE) == null) {
            values.put(Sms.DATE, System.currentTimeMillis());
        }
        Long threadId = values.getAsLong(Sms.THREAD_ID);
        String address = values.getAsString(Sms.ADDRESS);
        if ((threadId == null || threadId <= 0) && !TextUtils.isEmpty(address)) {
            values.put(Sms.THREAD_ID, MmsSmsDatabaseHelper.getOrCreateThreadId(db,
                    Collections.singleton(address)));
        }
        long id = db.insert("sms", null, values);
        if (id < 0) {
            return null;
        }
        Uri result = ContentUris.withAppendedId(Sms.CONTENT_URI, id);
        mOpenHelper.notifyChange(result);
        return result;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                if (value != null && insert(uri, value) != null) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String where = MmsSmsDatabaseHelper.where(constraint(uri, args), selection);
        int count = mOpenHelper.getWritableDatabase().update(isIcc(uri) ? "icc" : "sms", values,
                where, MmsSmsDatabaseHelper.args(args, selectionArgs));
        if (count > 0) {
            mOpenHelper.notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String where = MmsSmsDatabaseHelper.where(constraint(uri, args), selection);
        int count = mOpenHelper.getWritableDatabase().delete(isIcc(uri) ? "icc" : "sms", where,
                MmsSmsDatabaseHelper.args(args, selectionArgs));
        if (count > 0) {
            mOpenHelper.notifyChange(uri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI in this stub, whereas the platform's provider returns an SMS
        // MIME type for a list or a single message.
        return null;
    }
}
