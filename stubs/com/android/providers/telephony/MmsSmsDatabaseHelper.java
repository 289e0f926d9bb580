/*
 * Stand-in of the host's SMS/MMS store (the database behind the sms, mms, mms-sms and telephony
 * authorities), which Robolectric lacks. Real SQLite tables and views with the platform's column
 * names, so that the SQL the app hands in (selections, sort orders, column expressions) runs as
 * it would on a phone. Thread figures (date, snippet, counts, read state) are views over the
 * messages, so they follow the messages as these come and go.
 */
package com.android.providers.telephony;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public final class MmsSmsDatabaseHelper extends SQLiteOpenHelper {

    /** System property giving the port of the MMSC on this machine (the MMS APN's MMSC). */
    public static final String MMSC_PORT_PROPERTY = "mmsc.port";

    static final int DEFAULT_MMSC_PORT = 18181;

    /** Messages that a conversation shows: no drafts, and of MMS only sent, notified or retrieved. */
    private static final String MESSAGES_VIEW = "CREATE VIEW conversation_messages AS"
            + " SELECT 'sms' AS transport_type, _id, thread_id, address, body, date, date_sent,"
            + " date AS normalized_date, read, seen, status AS delivery_status, star_status, type,"
            + " status, semc_message_priority, sub_id, locked, IFNULL(sequence_time, date)"
            + " AS sequence_time, error_code, service_center, NULL AS m_type, NULL AS msg_box,"
            + " NULL AS sub, NULL AS sub_cs, NULL AS d_rpt, NULL AS rr, NULL AS err_type,"
            + " NULL AS pri, NULL AS st, NULL AS m_size, NULL AS ct_l, NULL AS exp,"
            + " NULL AS resp_st, NULL AS m_id FROM sms WHERE type != 3"
            + " UNION ALL SELECT 'mms', _id, thread_id, (SELECT address FROM addr"
            + " WHERE msg_id = pdu._id AND addr.type = (CASE msg_box WHEN 1 THEN 137 ELSE 151 END)"
            + " ORDER BY addr._id LIMIT 1), NULL, date, date_sent, date * 1000, read, seen, st,"
            + " star_status, NULL, NULL, NULL, sub_id, locked, IFNULL(sequence_time, date * 1000),"
            + " NULL, NULL, m_type, msg_box, sub, sub_cs, d_rpt, rr, (SELECT err_type"
            + " FROM pending_msgs WHERE msg_id = pdu._id AND proto_type = 1), pri, st, m_size,"
            + " ct_l, exp, resp_st, m_id FROM pdu WHERE msg_box != 3 AND m_type IN (128, 130, 132)";

    private static final String IN_THREAD = " FROM conversation_messages m"
            + " WHERE m.thread_id = threads._id";

    private static final String NEWEST = IN_THREAD
            + " ORDER BY normalized_date DESC, _id DESC LIMIT 1)";

    /**
     * The platform keeps these thread figures as columns of threads that its triggers update, but
     * here thread_list computes them from conversation_messages on each read.
     */
    private static final String THREADS_VIEW = "CREATE VIEW thread_list AS SELECT threads._id"
            + " AS _id, recipient_ids, threads.type AS type,"
            + " (SELECT MAX(normalized_date)" + IN_THREAD + ") AS date,"
            + " (SELECT COUNT(*)" + IN_THREAD + ") AS message_count,"
            + " (SELECT IFNULL(body, sub)" + NEWEST + " AS snippet,"
            + " (SELECT IFNULL(sub_cs, 0)" + NEWEST + " AS snippet_cs,"
            + " (SELECT IFNULL(type, msg_box)" + NEWEST + " AS snippet_type,"
            + " (SELECT COUNT(*) = 0" + IN_THREAD + " AND read = 0) AS read,"
            + " (SELECT COUNT(*)" + IN_THREAD
            + " AND read = 0 AND (type = 1 OR msg_box = 1)) AS unread_count,"
            + " (SELECT COUNT(*)" + IN_THREAD + " AND read = 0 AND (type = 5"
            + " OR (msg_box = 4 AND err_type >= 10))) AS send_failed_count,"
            + " (SELECT COUNT(*)" + IN_THREAD + " AND read = 0 AND ((type = 2 AND status = 64)"
            + " OR (msg_box = 2 AND st IS NOT NULL AND st != 129))) AS delivery_failed_count,"
            + " (SELECT COUNT(*)" + IN_THREAD
            + " AND read = 0 AND m_type = 130 AND st = 135) AS download_failed_count"
            + " FROM threads";

    private static MmsSmsDatabaseHelper sInstance;

    private final Context mContext;

    private MmsSmsDatabaseHelper(Context context) {
        super(context, "mmssms.db", null, 1);
        mContext = context;
    }

    /**
     * The one helper of the application's store, shared by the providers so that the store is
     * created once even when two of them open it at the same moment.
     */
    public static synchronized MmsSmsDatabaseHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        // The platform makes its helper once per process, but here a new application context, as
        // each Robolectric test brings, gets a new helper.
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new MmsSmsDatabaseHelper(app);
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT,"
                + " person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER,"
                + " read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1,"
                + " type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT,"
                + " service_center TEXT, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
                + " error_code INTEGER DEFAULT 0, creator TEXT, star_status INTEGER DEFAULT 0,"
                + " semc_message_priority INTEGER DEFAULT 1, sequence_time INTEGER)");
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER,"
                + " date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0,"
                + " seen INTEGER DEFAULT 0, text_only INTEGER DEFAULT 0, m_id TEXT, sub TEXT,"
                + " sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER,"
                + " v INTEGER, m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER,"
                + " resp_st INTEGER, st INTEGER, tr_id TEXT, retr_st INTEGER, retr_txt TEXT,"
                + " retr_txt_cs INTEGER, read_status INTEGER, ct_cls INTEGER, resp_txt TEXT,"
                + " d_tm INTEGER, d_rpt INTEGER, locked INTEGER DEFAULT 0,"
                + " sub_id INTEGER DEFAULT -1, creator TEXT, star_status INTEGER DEFAULT 0,"
                + " sequence_time INTEGER)");
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, seq INTEGER DEFAULT 0,"
                + " ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT,"
                + " ctt_s INTEGER, ctt_t TEXT, _data TEXT, text TEXT)");
        db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER,"
                + " contact_id INTEGER, address TEXT, type INTEGER, charset INTEGER)");
        db.execSQL("CREATE TABLE words (_id INTEGER PRIMARY KEY, index_text TEXT,"
                + " source_id INTEGER, table_to_use INTEGER)");
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " recipient_ids TEXT, type INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " address TEXT)");
        db.execSQL("CREATE TABLE pending_msgs (_id INTEGER PRIMARY KEY, proto_type INTEGER,"
                + " msg_id INTEGER, msg_type INTEGER, err_type INTEGER DEFAULT 0,"
                + " err_code INTEGER DEFAULT 0, retry_index INTEGER DEFAULT 0,"
                + " due_time INTEGER DEFAULT 0, last_try INTEGER DEFAULT 0,"
                + " pending_sub_id INTEGER DEFAULT -1)");
        db.execSQL("CREATE TABLE rate (sent_time INTEGER)");
        db.execSQL("CREATE TABLE icc (_id INTEGER PRIMARY KEY, sub_id INTEGER,"
                + " index_on_icc TEXT, address TEXT, body TEXT, date INTEGER, type INTEGER,"
                + " status INTEGER DEFAULT -1, is_status_report TEXT DEFAULT 'false',"
                + " service_center_address TEXT)");
        db.execSQL("CREATE TABLE carriers (_id INTEGER PRIMARY KEY, name TEXT, numeric TEXT,"
                + " mcc TEXT, mnc TEXT, apn TEXT, user TEXT, password TEXT, server TEXT,"
                + " proxy TEXT, port TEXT, mmsproxy TEXT, mmsport TEXT, mmsc TEXT, type TEXT,"
                + " current INTEGER, sub_id INTEGER DEFAULT -1, carrier_enabled INTEGER DEFAULT 1)");

        // A text part is searchable through words; parts, addresses and pending entries go
        // with their message.
        String words = " BEGIN DELETE FROM words WHERE source_id = new._id AND table_to_use = 2;"
                + " INSERT INTO words (index_text, source_id, table_to_use)"
                + " SELECT new.text, new._id, 2 WHERE new.text IS NOT NULL; END";
        db.execSQL("CREATE TRIGGER part_words AFTER INSERT ON part" + words);
        db.execSQL("CREATE TRIGGER part_words_update AFTER UPDATE OF text ON part" + words);
        db.execSQL("CREATE TRIGGER part_cleanup AFTER DELETE ON part"
                + " BEGIN DELETE FROM words WHERE source_id = old._id AND table_to_use = 2; END");
        // The platform drops a thread once its last message is deleted, but here the threads row
        // stays, and thread_list shows it with a message_count of 0.
        db.execSQL("CREATE TRIGGER pdu_cleanup AFTER DELETE ON pdu BEGIN"
                + " DELETE FROM part WHERE mid = old._id; DELETE FROM addr WHERE msg_id = old._id;"
                + " DELETE FROM pending_msgs WHERE proto_type = 1 AND msg_id = old._id; END");
        // An MMS waits in pending_msgs while it is to be sent (outbox) or downloaded
        // (notification).
        String pending = " BEGIN INSERT INTO pending_msgs (proto_type, msg_id, msg_type,"
                + " pending_sub_id) VALUES (1, new._id, new.m_type, new.sub_id); END";
        db.execSQL("CREATE TRIGGER pdu_pending_insert AFTER INSERT ON pdu"
                + " WHEN new.msg_box = 4 OR new.m_type = 130" + pending);
        db.execSQL("CREATE TRIGGER pdu_pending_outbox AFTER UPDATE OF msg_box ON pdu"
                + " WHEN new.msg_box = 4 AND old.msg_box != 4" + pending);
        db.execSQL("CREATE TRIGGER pdu_pending_done AFTER UPDATE OF msg_box ON pdu"
                + " WHEN old.msg_box = 4 AND new.msg_box != 4 BEGIN DELETE FROM pending_msgs"
                + " WHERE proto_type = 1 AND msg_id = new._id; END");

        db.execSQL(MESSAGES_VIEW);
        db.execSQL(THREADS_VIEW);
        db.execSQL("CREATE VIEW newest_messages AS SELECT * FROM conversation_messages m"
                + " WHERE transport_type || _id = (SELECT transport_type || _id"
                + " FROM conversation_messages WHERE thread_id = m.thread_id"
                + " ORDER BY normalized_date DESC, _id DESC LIMIT 1)");

        // The platform fills carriers from its APN configuration, but this store holds only this
        // one APN, marked current, whose MMSC is on the local machine at the port of
        // MMSC_PORT_PROPERTY or else 18181.
        ContentValues apn = new ContentValues();
        apn.put(Telephony.Carriers.NAME, "MMS");
        apn.put(Telephony.Carriers.APN, "mms");
        apn.put(Telephony.Carriers.TYPE, "mms");
        apn.put(Telephony.Carriers.MMSC, "http://127.0.0.1:"
                + Integer.getInteger(MMSC_PORT_PROPERTY, DEFAULT_MMSC_PORT) + "/mms");
        apn.put(Telephony.Carriers.MCC, "001");
        apn.put(Telephony.Carriers.MNC, "01");
        apn.put(Telephony.Carriers.NUMERIC, "00101");
        apn.put(Telephony.Carriers.CURRENT, 1);
        db.insert("carriers", null, apn);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Deletes rows of sms, pdu or part, and the files of the parts that go with them. */
    static int delete(SQLiteDatabase db, String table, String where, String[] whereArgs) {
        List<String> files = new ArrayList<>();
        if (!"sms".equals(table)) {
            try (Cursor c = db.rawQuery("SELECT _data FROM part WHERE _data IS NOT NULL AND "
                    + ("part".equals(table) ? "_id" : "mid") + " IN (SELECT _id FROM " + table
                    + (where == null ? ")" : " WHERE " + where + ")"), whereArgs)) {
                while (c.moveToNext()) {
                    files.add(c.getString(0));
                }
            }
        }
        int count = db.delete(table, where, whereArgs);
        for (String file : files) {
            new File(file).delete();
        }
        return count;
    }

    /** Tells the observers of the written URI and of the conversations that the store changed. */
    void notifyChange(Uri uri) {
        ContentResolver resolver = mContext.getContentResolver();
        resolver.notifyChange(uri, null);
        resolver.notifyChange(Telephony.Threads.CONTENT_URI, null);
        resolver.notifyChange(Telephony.MmsSms.CONTENT_URI, null);
    }

    /** The constraint a URI stands for, joined with the caller's selection. */
    static String where(String constraint, String selection) {
        if (TextUtils.isEmpty(selection)) {
            return constraint;
        }
        return constraint == null ? selection : constraint + " AND (" + selection + ")";
    }

    /** The values of the URI's constraint followed by the caller's selection arguments. */
    static String[] args(List<String> constraintArgs, String[] selectionArgs) {
        if (selectionArgs != null) {
            constraintArgs.addAll(Arrays.asList(selectionArgs));
        }
        return constraintArgs.isEmpty() ? null : constraintArgs.toArray(new String[0]);
    }

    /**
     * Returns the thread of exactly these recipients, making it (and their canonical addresses)
     * when there is none.
     */
    static long getOrCreateThreadId(SQLiteDatabase db, Set<String> recipients) {
        Set<Long> ids = new TreeSet<>();
        for (String recipient : recipients) {
            ids.add(getOrCreateCanonicalAddressId(db, recipient));
        }
        String recipientIds = TextUtils.join(" ", ids);
        try (Cursor c = db.query("threads", new String[] {"_id"}, "recipient_ids = ?",
                new String[] {recipientIds}, null, null, null)) {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        }
        ContentValues values = new ContentValues(1);
        values.put(Telephony.Threads.RECIPIENT_IDS, recipientIds);
        return db.insert("threads", null, values);
    }

    private static long getOrCreateCanonicalAddressId(SQLiteDatabase db, String address) {
        boolean number = PhoneNumberUtils.isWellFormedSmsAddress(address);
        try (Cursor c = db.query("canonical_addresses", new String[] {"_id", "address"},
                null, null, null, null, null)) {
            while (c.moveToNext()) {
                String known = c.getString(1);
                if (number && PhoneNumberUtils.isWellFormedSmsAddress(known)
                        ? PhoneNumberUtils.compare(address, known)
                        : address.equalsIgnoreCase(known)) {
                    return c.getLong(0);
                }
            }
        }
        ContentValues values = new ContentValues(1);
        values.put(Telephony.CanonicalAddressesColumns.ADDRESS, address);
        return db.insert("canonical_addresses", null, values);
    }
}
