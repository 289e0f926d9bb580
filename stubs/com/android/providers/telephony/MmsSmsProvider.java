/*
 * Stand-in of the host's MMS/SMS provider (authority "mms-sms"), which Robolectric lacks:
 * conversations (the newest message of each thread, or with ?simple=true the threads with their
 * date, snippet, counts and read state), /conversations/<thread>, /conversations/obsolete,
 * /semc-threads, /threadID, /canonical-addresses, /canonical-address/<id>, /pending,
 * /complete-conversations, /search and /all-star-message, over the tables and views of
 * MmsSmsDatabaseHelper.
 */
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class MmsSmsProvider extends ContentProvider {

    /** Threads that no message refers to. */
    private static final String EMPTY = "_id NOT IN (SELECT thread_id FROM sms"
            + " WHERE thread_id IS NOT NULL UNION SELECT thread_id FROM pdu"
            + " WHERE thread_id IS NOT NULL)";

    private MmsSmsDatabaseHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = MmsSmsDatabaseHelper.getInstance(getContext());
        return true;
    }

    /** The first path segment, and the thread id that follows it, if any. */
    private static String[] path(Uri uri) {
        List<String> path = uri.getPathSegments();
        return new String[] {path.isEmpty() ? "" : path.get(0),
                path.size() > 1 ? path.get(1) : null};
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        String[] path = path(uri);
        List<String> args = new ArrayList<>();
        String constraint = null;
        String table;
        switch (path[0]) {
            case "conversations":
                if (path[1] != null) {
                    args.add(path[1]);
                    constraint = "thread_id = ?";
                    table = "conversation_messages";
                    if (sortOrder == null) {
                        sortOrder = "normalized_date ASC";
                    }
                } else {
                    table = "true".equals(uri.getQueryParameter("simple"))
                            ? "thread_list" : "newest_messages";
                }
                break;
            case "semc-threads":
                table = "thread_list";
                if (path[1] != null) {
                    args.add(path[1]);
                    constraint = "_id = ?";
                }
                break;
            case "threadID":
                MatrixCursor thread = new MatrixCursor(new String[] {"_id"});
                thread.addRow(new Object[] {MmsSmsDatabaseHelper.getOrCreateThreadId(
                        mOpenHelper.getWritableDatabase(),
                        new HashSet<>(uri.getQueryParameters("recipient")))});
                return thread;
            case "canonical-address":
                args.add(path[1]);
                constraint = "_id = ?";
                // fall through
            case "canonical-addresses":
                table = "canonical_addresses";
                break;
            case "pending":
                table = "pending_msgs";
                constraint = pendingConstraint(uri, args);
                break;
            case "complete-conversations":
            case "all-star-message":
                table = "conversation_messages";
                break;
            case "search":
                // Matches the pattern anywhere in an SMS body or in a text/plain MMS part using
                // LIKE, whereas the platform's provider searches a full-text index of message
                // words.
                String pattern = "%" + uri.getQueryParameter("pattern") + "%";
                return db.rawQuery("SELECT transport_type, _id, thread_id, address, body, date,"
                        + " normalized_date FROM conversation_messages"
                        + " WHERE transport_type = 'sms' AND body LIKE ?"
                        + " UNION ALL SELECT m.transport_type, m._id, m.thread_id, m.address,"
                        + " part.text, m.date, m.normalized_date FROM conversation_messages m"
                        + " JOIN part ON part.mid = m._id WHERE m.transport_type = 'mms'"
                        + " AND part.ct = 'text/plain' AND part.text LIKE ?"
                        + " ORDER BY normalized_date DESC", new String[] {pattern, pattern});
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor c = db.query(table, projection, MmsSmsDatabaseHelper.where(constraint, selection),
                MmsSmsDatabaseHelper.args(args, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), Telephony.MmsSms.CONTENT_URI);
        return c;
    }

    /** Pending entries of one protocol (sms or mms) and of one message, as the URI asks. */
    private static String pendingConstraint(Uri uri, List<String> args) {
        String where = null;
        String protocol = uri.getQueryParameter("protocol");
        if (protocol != null) {
            args.add("mms".equals(protocol) ? "1" : "0");
            where = "proto_type = ?";
        }
        String message = uri.getQueryParameter("message");
        if (message != null) {
            args.add(message);
            where = MmsSmsDatabaseHelper.where(where, "msg_id = ?");
        }
        return where;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!"semc-threads".equals(path(uri)[0])) {
            throw new UnsupportedOperationException("Cannot insert into " + uri);
        }
        // A thread with no recipients yet, e.g. for a draft without an address.
        ContentValues thread = new ContentValues(1);
        thread.put(Telephony.Threads.RECIPIENT_IDS, "");
        long id = mOpenHelper.getWritableDatabase().insert("threads", null, thread);
        Uri result = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, id);
        mOpenHelper.notifyChange(result);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!"pending".equals(path(uri)[0])) {
            throw new UnsupportedOperationException("Cannot update " + uri);
        }
        List<String> args = new ArrayList<>();
        String where = MmsSmsDatabaseHelper.where(pendingConstraint(uri, args), selection);
        return mOpenHelper.getWritableDatabase().update("pending_msgs", values, where,
                MmsSmsDatabaseHelper.args(args, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        String[] path = path(uri);
        List<String> args = new ArrayList<>();
        int count;
        if ("pending".equals(path[0])) {
            String where = MmsSmsDatabaseHelper.where(pendingConstraint(uri, args), selection);
            return db.delete("pending_msgs", where, MmsSmsDatabaseHelper.args(args, selectionArgs));
        } else if ("obsolete".equals(path[1])) {
            count = db.delete("threads", EMPTY, null);
        } else if (path[1] != null && ("conversations".equals(path[0])
                || "semc-threads".equals(path[0]))) {
            // The thread goes with all its messages.
            args.add(path[1]);
            String where = MmsSmsDatabaseHelper.where("thread_id = ?", selection);
            String[] whereArgs = MmsSmsDatabaseHelper.args(args, selectionArgs);
            count = db.delete("sms", where, whereArgs)
                    + MmsSmsDatabaseHelper.delete(db, "pdu", where, whereArgs);
            db.delete("threads", "_id = ? AND " + EMPTY, new String[] {path[1]});
        } else {
            throw new UnsupportedOperationException("Cannot delete " + uri);
        }
        mOpenHelper.notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI in this stub, whereas the platform's provider answers with its
        // MMS/SMS directory MIME type.
        return null;
    }
}
