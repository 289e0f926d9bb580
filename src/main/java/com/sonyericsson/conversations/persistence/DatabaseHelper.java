/*
 * Owns the SQLite schema of conversations.db: drafts with their attached URIs and participants,
 * plus per-conversation properties. A fresh install gets the version 5 schema directly in
 * onCreate, while onUpgrade walks an existing database forward step by step to the same shape.
 * Foreign keys are switched on at each open, so deleting a draft cascades to its URIs and
 * participants. Downgrades are logged and otherwise ignored.
 */
package com.sonyericsson.conversations.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velnenor.conversations.debug.LogUtil;

/**
 * The Database Helper abstracts the SQLite database.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "conversations.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version. Each new step
     * must also be reflected in onCreate so that fresh and upgraded databases match.
     */
    private static final int DATABASE_VERSION = 5;

    /**
     * The Constructor.
     *
     * @param context The context.
     */
    public DatabaseHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // The priority and scheduled columns here are the ones that the version 2 and 3 upgrade
        // steps add.
        db.execSQL("CREATE TABLE drafts ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "conversation_id TEXT, "
                + "subject TEXT, "
                + "bodytext TEXT, "
                + "timestamp INTEGER,"
                + "priority INTEGER DEFAULT 1, "
                + "scheduled_time INTEGER DEFAULT -1, "
                + "scheduled_sub_id INTEGER DEFAULT -1);");
        db.execSQL("CREATE TABLE draft_uris ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "draft_id INTEGER, "
                + "uri TEXT, "
                + "FOREIGN KEY(draft_id) REFERENCES "
                + "drafts(_id) ON DELETE CASCADE"
                + ");");
        db.execSQL("CREATE TABLE draft_participants ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "draft_id INTEGER, "
                + "participant TEXT, "
                + "FOREIGN KEY(draft_id) REFERENCES "
                + "drafts(_id) ON DELETE CASCADE"
                + ");");
        db.execSQL("CREATE TABLE conversation_properties ("
                + "conversation_id TEXT PRIMARY KEY, "
                + "muted INTEGER"
                + ");");
    }

    @Override
    public void onOpen(final SQLiteDatabase db) {
        super.onConfigure(db);
        // SQLite leaves foreign key enforcement off for each connection by default, so without
        // this the ON DELETE CASCADE clauses would not fire.
        db.execSQL("PRAGMA foreign_keys = ON;");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        LogUtil.log("Upgrade database table from ").add(oldVersion)
                .add(" to ").add(newVersion).flushAsDebug();
        // Each step falls through to the next one; unknown versions are left untouched.
        switch (oldVersion) {
            // Rebuilds conversation_properties through a temporary copy. GROUP BY keeps one row
            // per conversation_id, so the insert into the primary-keyed table cannot fail on
            // duplicate ids.
            case 1:
                try {
                    db.beginTransaction();
                    db.execSQL("ALTER TABLE conversation_properties RENAME TO "
                            + "conversation_properties_v1;");
                    db.execSQL("CREATE TABLE  conversation_properties ("
                            + "conversation_id TEXT PRIMARY KEY, "
                            + "muted INTEGER"
                            + ");");
                    db.execSQL("INSERT INTO conversation_properties"
                            + " (conversation_id, muted)"
                            + " SELECT conversation_id, muted FROM conversation_properties"
                            + "_v1 GROUP BY conversation_id;");
                    db.execSQL("DROP TABLE conversation_properties_v1;");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            // Adds the priority column with the same default that onCreate uses.
            case 2:
                try {
                    db.beginTransaction();
                    db.execSQL("ALTER TABLE drafts "
                            + "ADD COLUMN priority INTEGER "
                            + "DEFAULT 1");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            case 3:
                try {
                    db.beginTransaction();
                    db.execSQL("ALTER TABLE drafts "
                            + "ADD COLUMN scheduled_time INTEGER "
                            + "DEFAULT -1");
                    db.execSQL("ALTER TABLE drafts "
                            + "ADD COLUMN scheduled_sub_id INTEGER "
                            + "DEFAULT -1");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                // Only old versions 1 to 4 reach the starred_messages cleanup below. For example,
                // old version 2 adds priority, then both scheduled columns, breaks here, then
                // drops that table.
                break;
            case 4:
                break;
            // Any other old version returns before the cleanup and leaves the database unchanged.
            default:
                return;
        }
        try {
            db.beginTransaction();
            // IF EXISTS keeps this from failing on databases that never had the table.
            db.execSQL("DROP TABLE IF EXISTS starred_messages");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onDowngrade(final SQLiteDatabase db,
            final int oldVersion, final int newVersion) {
        // Overriding replaces SQLiteOpenHelper's default downgrade behaviour, which throws; here
        // the existing schema is kept as it is.
        LogUtil.w("DB downgrade requested but ignored. Old version: "
                + oldVersion + " New version: " + newVersion);
    }
}
