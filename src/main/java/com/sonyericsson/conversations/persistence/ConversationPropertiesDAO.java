/*
 * Reads and writes a conversation's muted flag in the conversation_properties table, keyed by the
 * conversation's key string. getProperties queries a readable database and returns null when no
 * row exists. replaceProperties writes the whole row and overwrites any existing row for the same
 * id.
 */
package com.sonyericsson.conversations.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.conversation.ConversationProperties;

/**
 * The Data Access Object for the Conversation Properties.
 *
 */
public final class ConversationPropertiesDAO implements ConversationPropertiesApi {
    private final DatabaseHelper mDatabaseHelper;

    /**
     * The Constructor
     *
     * @param databaseHelper The database helper.
     */
    public ConversationPropertiesDAO(final DatabaseHelper databaseHelper) {
        mDatabaseHelper = databaseHelper;
    }

    @Override
    public ConversationProperties getProperties(final ConversationId id) {
        // Bound as a query argument rather than concatenated into the selection.
        final String[] whereArgs = { id.getKey() };
        ConversationProperties ret = null;
        Cursor cursor = null;

        try {
            cursor = mDatabaseHelper.getReadableDatabase()
                    .query("conversation_properties", null,
                            "conversation_id" + " = ? ",
                            whereArgs, null, null, null);

            // Only the first row is used; conversation_id is the table's primary key, so at most
            // one row matches.
            if (cursor.moveToNext()) {
                // Any stored value other than 1 reads as not muted.
                final boolean isMuted = cursor
                        .getInt(cursor.getColumnIndex("muted"))
                        != 1 ? false : true;
                ret = new ConversationProperties(id);
                ret.mIsMuted = isMuted;
            }
        } finally {
            // Closed in finally, so the cursor is released even when reading a column throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    @Override
    public void replaceProperties(final ConversationProperties properties) {
        final ConversationId id = properties.mConversationId;
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        final ContentValues values = new ContentValues();
        values.put("conversation_id", id.getKey());
        values.put("muted", Boolean.valueOf(properties.mIsMuted));
        // replace deletes any row that conflicts on the conversation_id primary key and inserts
        // the new one, so this one call serves both insert and update.
        db.replace("conversation_properties", null, values);
    }
}
