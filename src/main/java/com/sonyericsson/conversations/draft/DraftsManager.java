/*
 * Stores message drafts in a SQLite database as one row in the drafts table plus child rows in
 * draft_uris and draft_participants, linked by draft_id. A draft whose scheduled_time and
 * scheduled_sub_id both equal -1 is treated as an ordinary draft, and one where both differ from
 * -1 is treated as scheduled. Writes go through a transaction, and the check-then-write paths for
 * ordinary drafts run under mModifyDraftLock. Every read builds Draft objects through the static
 * getDraft, which loads the child rows for the draft id. Registered listeners are told after saves
 * and deletes, and scheduled writes also ask ScheduledDraftService to schedule the next draft.
 */
package com.sonyericsson.conversations.draft;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.conversation.GenericConversationId;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.persistence.DatabaseHelper;
import com.velnenor.conversations.debug.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The DraftsManager class manages drafts used to store, retrieve, and listen for changes in
 * drafted messages.
 */
public final class DraftsManager implements DraftsApi {

    /**
     * Copied from LogUtil.DEBUG_LOG, so every logging block below is skipped when debug logging is
     * off.
     */
    private static final boolean DEBUG = LogUtil.DEBUG_LOG;

    /**
     * Source of every SQLiteDatabase handle used here; set once in the constructor.
     */
    private final DatabaseHelper mDatabaseHelper;

    /**
     * CopyOnWriteArrayList lets listeners be added or removed while a fire method iterates,
     * without a ConcurrentModificationException; each loop walks a snapshot taken when it starts.
     */
    private List<DraftsListener> mDraftsListeners = new CopyOnWriteArrayList<>();

    /**
     * Serializes the read-then-write steps of saveDraft and deleteDraft, and the deletes in
     * deleteDrafts and deleteScheduledDraft, so two saves cannot both find no draft and insert two
     * rows for one conversation.
     */
    private final Object mModifyDraftLock = new Object();

    /**
     * Constructor for the drafts manager.
     *
     * @param helper the database helper
     */
    public DraftsManager(DatabaseHelper helper) {
        mDatabaseHelper = helper;
    }

    /**
     * Inserts a new ordinary draft or rewrites the newest one for the conversation, and returns
     * its row id. When nothing differs, DuplicateDraftException is thrown, and no listener is told
     * because the exception skips fireOnDraftSaved.
     */
    @Override
    public long saveDraft(ConversationId conversationId, String subject, String bodyText,
            List<Participant> participants, List<Uri> uris, int priority)
            throws DuplicateDraftException {
        long id;
        synchronized (mModifyDraftLock) {
            // A one2one conversation with more than one participant is a group conversation;
            // its draft is stored under a generic conversation id instead.
            if (conversationId.getKey().startsWith("one2one:")
                    && participants != null && participants.size() > 1) {
                // deleteDraft takes mModifyDraftLock again; Java monitors are reentrant, so this
                // nested call does not block. It also fires onDraftDeleted before the save is
                // reported.
                deleteDraft(conversationId);
                // Example: a one2one key with participants A and B deletes the stored one2one
                // draft, then looks up and saves the draft under the id built from thread id -1.
                conversationId = GenericConversationId.fromThreadIdOnly(-1L);
            }

            // The newest ordinary draft by timestamp decides between insert and update.
            Draft draft = getLatestDraft(conversationId);
            if (draft == null) {
                id = saveDraftToDb(conversationId, subject, bodyText, participants, uris,
                        priority);
            } else {
                // Body and subject are compared null-safely, and null participants count as
                // unchanged because updateDraft also leaves participants alone when they are null.
                // Uris use List.equals, which is order-sensitive. If the same uris come back in a
                // different order, the drafts are not equal, so updateDraft runs: it adds and
                // removes no uri and only rewrites the scalar columns and the timestamp.
                if ((bodyText != null ? bodyText.equals(draft.getBodyText())
                        : draft.getBodyText() == null)
                        && (participants == null || participants.equals(draft.getParticipants()))
                        && (subject != null ? subject.equals(draft.getSubject())
                        : draft.getSubject() == null) && uris.equals(draft.getUris())
                        && priority == draft.getPriority()) {
                    // Nothing differs from the stored draft.
                    throw new DuplicateDraftException("Draft is already stored in database");
                }
                // updateDraft keeps the old row id, so the caller gets back the id it already had.
                id = updateDraft(draft, conversationId, subject, bodyText, participants, uris,
                        priority);
            }
        }

        // Fired after the lock is released, so listener code does not run while other draft
        // writers wait.
        fireOnDraftSaved();
        return id;
    }

    /**
     * Saves a message draft to the database.
     *
     * @param conversationId the unique conversation id
     * @param subject the draft subject, can be null
     * @param bodyText the draft body text
     * @param participants list of participants
     * @param uris list of uris
     * @param priority message priority
     * @return the id of the new draft
     */
    private long saveDraftToDb(ConversationId conversationId, String subject, String bodyText,
            List<Participant> participants, List<Uri> uris, int priority) {
        // SQLiteDatabase.insert returns -1 on failure, and that value is then used as draft_id for
        // the child rows and returned.
        long id = -1;

        // Taken once and stored as the row timestamp, which getLatestDraft sorts on to find the
        // newest draft.
        long timestamp = System.currentTimeMillis();

        // Builds one debug line with the draft fields, then each participant address and uri, each
        // followed by ", ".
        if (DEBUG) {
            LogUtil util = LogUtil.log("conversationId '")
                    .add(conversationId).add("' subject '")
                    .add(subject).add("' bodyText '")
                    .add(bodyText).add("' priority '")
                    .add(priority).add("'");
            util.add(" participants: ");
            for (Participant p : participants) {
                util.add(p.getAddress()).add(", ");
            }
            util.add(" uris: ");
            for (Uri uri : uris) {
                util.add(uri.toString()).add(", ");
            }
            util.flushAsDebug();
        }
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        // The draft row and its uri and participant rows are committed together or not at all.
        db.beginTransaction();
        ContentValues contentValues = populateDraftTable(conversationId, subject, bodyText,
                timestamp, priority);
        // The new row id becomes the draft_id of every child row inserted below.
        id = db.insert("drafts", null, contentValues);
        if (uris != null) {
            for (Uri uri : uris) {
                insertIntoDraftUriTable(db, id, uri);
            }
        }
        if (participants != null) {
            for (Participant participant : participants) {
                insertIntoDraftParticipantTable(db, id, participant);
            }
        }
        // Without setTransactionSuccessful, endTransaction would roll back the inserts instead of
        // committing them.
        db.setTransactionSuccessful();
        db.endTransaction();

        return id;
    }

    /**
     * Keeps the existing row and id, rewrites the scalar columns, and diffs the child rows against
     * oldDraft. conversation_id is not rewritten, and conversationId is used only for logging.
     */
    private long updateDraft(Draft oldDraft, ConversationId conversationId, String subject,
            String bodyText, List<Participant> participants, List<Uri> uris,
            int priority) {
        long id = oldDraft.getId();
        if (DEBUG) {
            LogUtil util = LogUtil.log("draftId ").add(id)
                    .add(" conversationId '").add(conversationId)
                    .add("' ")
                    .add("' subject '").add(subject)
                    .add("' bodyText '").add(bodyText)
                    .add("' priority '").add(priority).add("'");
            util.add(" participants: ");
            if (participants != null) {
                for (Participant p : participants) {
                    util.add(p.getAddress()).add(", ");
                }
            }

            util.add(" uris: ");
            for (Uri uri : uris) {
                util.add(uri.toString()).add(", ");
            }
            util.flushAsDebug();
        }
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        try {
            // The finally block always ends the transaction; if an exception skips
            // setTransactionSuccessful, every change below is rolled back.
            db.beginTransaction();
            // Update the basic draft information.
            ContentValues contentValues = new ContentValues();
            contentValues.put("subject", subject);
            contentValues.put("bodytext", bodyText);
            // The fresh timestamp keeps this draft the newest one for getLatestDraft.
            contentValues.put("timestamp", System.currentTimeMillis());
            contentValues.put("priority", priority);
            String whereClause = "_id = ? ";
            String whereArgs[] = {Long.toString(id)};
            db.update("drafts", contentValues, whereClause, whereArgs);

            // Handle uris; delete uris not present in new uri list and add new uris if not already
            // present.
            List<Uri> oldUris = oldDraft.getUris();
            // Set-style diff by Uri.equals. Example: old [a, b] and new [b, c] delete a, insert c,
            // and leave b untouched.
            Iterator<Uri> iterator = oldUris.iterator();
            while (iterator.hasNext()) {
                Uri uri = iterator.next();
                boolean contained = uris.contains(uri);
                if (!contained) {
                    if (DEBUG) {
                        LogUtil.log("Delete old uri '").add(uri).add("'").flushAsVerbose();
                    }
                    String whereUriClause = "draft_id = ? "
                            + " AND " + "uri = ? ";
                    String[] whereUriArgs = {Long.toString(id), uri.toString()};
                    // Matches on the uri string for this draft, so every stored copy of that
                    // string is removed.
                    db.delete("draft_uris", whereUriClause, whereUriArgs);
                }
            }
            // Second pass adds uris that the old list lacks; together with the delete loop, the
            // stored rows end up matching the new list.
            for (Uri uri : uris) {
                if (!oldUris.contains(uri)) {
                    if (DEBUG) {
                        LogUtil.log("Add new uri '").add(uri).add("'").flushAsVerbose();
                    }
                    insertIntoDraftUriTable(db, id, uri);
                }
            }

            // Handle participants.
            if (participants != null) {
                List<Participant> oldParticipants = oldDraft.getParticipants();
                Iterator itr = oldParticipants.iterator();
                while (itr.hasNext()) {
                    Participant participant = (Participant)itr.next();
                    // contains relies on Participant.equals to decide membership.
                    boolean contained = participants.contains(participant);
                    if (!contained) {
                        if (DEBUG) {
                            LogUtil.log("Delete old participant '").add(participant)
                                    .add("'").flushAsVerbose();
                        }
                        String whereParticipantClause = "draft_id = ? "
                                + " AND " + "participant = ? ";
                        // Rows are matched by address, the only participant value that
                        // insertIntoDraftParticipantTable stores.
                        String[] whereParticipantArgs =
                                {Long.toString(id), participant.getAddress()};
                        db.delete("draft_participants",
                                whereParticipantClause, whereParticipantArgs);
                    }
                }
                for (Participant participant : participants) {
                    if (!oldParticipants.contains(participant)) {
                        if (DEBUG) {
                            LogUtil.log("Added new participant '").add(
                                    participant).add("'").flushAsVerbose();
                        }
                        insertIntoDraftParticipantTable(db, id, participant);
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return id;
    }

    /**
     * Returns null rather than an empty list when there are no ordinary drafts.
     */
    @Override
    public List<Draft> getAllDrafts() {
        return getDrafts();
    }

    /**
     * Helper method for getting all drafts stored in the database. Ensures correct transaction
     * handling.
     *
     * @return a list of drafts, or null if there are none
     */
    private List<Draft> getDrafts() {
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        db.beginTransaction();
        List<Draft> draftsList = null;
        // Selects only ordinary drafts: both scheduled columns must equal -1.
        String selection = "scheduled_time = ? "
                + " AND " + "scheduled_sub_id = ? ";
        String[] selectionArgs = new String[] {"-1", "-1"};
        String sortOrder = "timestamp DESC";
        // Try-with-resources closes the cursor before the finally block ends the transaction.
        try (Cursor cursor = db.query("drafts", null, selection, selectionArgs,
                null, null, sortOrder)) {
            while (cursor.moveToNext()) {
                // The conversation id is rebuilt from each row's stored key, because drafts from
                // many conversations are returned.
                ConversationId conversationId = GenericConversationId.fromKeyOnly(cursor.getString(
                        cursor.getColumnIndex("conversation_id")));
                // The nested getDraft queries the child tables on the same db, inside this
                // transaction.
                Draft draft = getDraft(db, conversationId, cursor);
                // Created lazily, so the method returns null when no row matches.
                if (draftsList == null) {
                    draftsList = new ArrayList<>();
                }
                draftsList.add(draft);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return draftsList;
    }

    /**
     * Deletes only the newest ordinary draft for the conversation; older ordinary drafts and
     * scheduled ones stay.
     */
    @Override
    public void deleteDraft(ConversationId conversationId) {
        if (DEBUG) {
            LogUtil.log("'conversationId '").add(conversationId).add("'").flushAsDebug();
        }
        synchronized (mModifyDraftLock) {
            Draft draft = getLatestDraft(conversationId);
            // With no draft, the method returns without telling listeners.
            if (draft == null) {
                if (DEBUG) {
                    LogUtil.log("No draft stored related to 'conversationId '").add(conversationId)
                            .add("'").flushAsDebug();
                }
                return;
            }
            long id = draft.getId();

            // Repeats the -1 checks so that a scheduled row with the same id is never removed
            // here.
            String selection = "_id = ? "
                    + " AND " + "scheduled_time = ? "
                    + " AND " + "scheduled_sub_id = ? ";
            String[] selectionArgs = new String[] {Long.toString(id), "-1", "-1"};

            mDatabaseHelper.getWritableDatabase().delete("drafts", selection,
                    selectionArgs);

        }
        fireOnDraftDeleted();
    }

    /**
     * Removes every ordinary draft of the conversation in one statement, and fires onDraftDeleted
     * even when no row matched.
     */
    @Override
    public void deleteDrafts(ConversationId conversationId) {
        if (DEBUG) {
            LogUtil.log("conversationId '").add(conversationId).add("'").flushAsDebug();
        }
        String selection = "conversation_id = ? "
                + " AND " + "scheduled_time = ? "
                + " AND " + "scheduled_sub_id = ? ";
        String[] selectionArgs = new String[] {conversationId.getKey(), "-1", "-1"};
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        synchronized (mModifyDraftLock) {
            db.delete("drafts", selection, selectionArgs);
        }
        fireOnDraftDeleted();
    }

    /**
     * Returns the newest ordinary draft for the conversation, or null when none exists.
     */
    @Override
    public Draft getLatestDraft(ConversationId conversationId) {
        if (DEBUG) {
            LogUtil.log("conversationId '").add(conversationId).add("'").flushAsDebug();
        }
        String selection = "conversation_id = ? "
                + " AND " + "scheduled_time = ? "
                + " AND " + "scheduled_sub_id = ? ";
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Draft draft = null;
        Cursor cursor = null;
        try {
            db.beginTransaction();
            String[] selectionArgs = new String[] {conversationId.getKey(), "-1", "-1"};
            // This query overload has no limit parameter, so LIMIT 1 is appended to the orderBy
            // text.
            cursor = db.query("drafts", null, selection, selectionArgs, null, null,
                    "timestamp DESC LIMIT 1");
            if (cursor != null && cursor.moveToNext()) {
                draft = getDraft(db, conversationId, cursor);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // Closed after the transaction ends; the cursor may still be null if the query threw.
            if (cursor != null) {
                cursor.close();
            }
        }
        return draft;
    }

    /**
     * A null conversation id makes getDraft read it from the row's conversation_id column.
     */
    @Override
    public Draft getScheduledDraft(long draftId) {
        return getScheduledDraft(draftId, null);
    }

    /**
     * Reads the row the caller's cursor is already positioned on; this wrapper adds its own
     * transaction around the child-table queries.
     */
    @Override
    public Draft getDraft(ConversationId conversationId, Cursor cursor) {
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        db.beginTransaction();
        Draft draft;
        try {
            draft = getDraft(db, conversationId, cursor);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return draft;
    }

    /**
     * Help method to get draft from cursor.
     *
     * Used when creating a draft during transaction where db is held. Be aware of correct
     * transaction handling.
     *
     * @param db the database
     * @param conversationId the conversation id to get a draft from.  If null, then it is
     *                       extracted from the cursor
     * @param cursor the cursor
     * @return the draft
     */
    private static Draft getDraft(SQLiteDatabase db, ConversationId conversationId,
            Cursor cursor) {
        // The cursor must be on a row and contain these columns; getColumnIndex returns -1 for a
        // missing column.
        int cursorIdColumnIndex =
                cursor.getColumnIndex("_id");
        int cursorSubjectColumnIndex =
                cursor.getColumnIndex("subject");
        int cursorBodyColumnIndex =
                cursor.getColumnIndex("bodytext");
        int cursorTimestampColumnIndex =
                cursor.getColumnIndex("timestamp");
        int cursorPriorityColumnIndex = cursor.getColumnIndex("priority");
        int cursorScheduledTimeColumnIndex =
                cursor.getColumnIndex("scheduled_time");
        int cursorScheduledSubIdColumnIndex =
                cursor.getColumnIndex("scheduled_sub_id");
        long id = cursor.getLong(cursorIdColumnIndex);
        // A null id is replaced by one built from the row's stored key, as getNextScheduledDraft
        // and getScheduledDraft(long) rely on.
        if (conversationId == null) {
            int columnIndex = cursor.getColumnIndex("conversation_id");
            conversationId = GenericConversationId.fromKeyOnly(cursor.getString(columnIndex));
        }
        String subject = cursor.getString(cursorSubjectColumnIndex);
        String bodyText = cursor.getString(cursorBodyColumnIndex);
        long timestamp = cursor.getLong(cursorTimestampColumnIndex);
        int priority = cursor.getInt(cursorPriorityColumnIndex);
        // Both child lookups use the caller's db handle, so they run inside whatever transaction
        // the caller opened.
        List<Uri> uris = getUrisFromDraft(db, id);
        List<Participant> participants = getParticipantsFromDraft(db, id);
        long scheduledTime = cursor.getLong(cursorScheduledTimeColumnIndex);
        int scheduledSubId = cursor.getInt(cursorScheduledSubIdColumnIndex);
        Draft draft = new Draft(conversationId, subject, bodyText, participants, uris,
                timestamp, priority, scheduledTime, scheduledSubId);
        // The id is set after construction because the Draft constructor takes no id.
        draft.setId(id);
        return draft;
    }

    @Override
    public void registerListener(DraftsListener listener) {
        if (DEBUG) {
            LogUtil.log("listener '").add(listener).add("'").flushAsDebug();
        }
        // Adding the same listener twice makes it called twice per event; unregisterListener
        // removes one occurrence per call.
        mDraftsListeners.add(listener);
    }

    @Override
    public void unregisterListener(DraftsListener listener) {
        if (DEBUG) {
            LogUtil.log("listener '").add(listener).add("'").flushAsDebug();
        }
        mDraftsListeners.remove(listener);
    }

    private void fireOnDraftSaved() {
        // Callbacks run synchronously on the thread that made the change.
        for (DraftsListener listener : mDraftsListeners) {
            listener.onDraftSaved();
        }
    }

    private void fireOnDraftDeleted() {
        for (DraftsListener listener : mDraftsListeners) {
            listener.onDraftDeleted();
        }
    }

    /**
     * @param conversationId the unique conversation id
     * @param subject the draft subject, can be null
     * @param bodyText the draft body text
     * @param timestamp the time the draft was created
     * @param priority the draft message priority
     * @return the ContentValues to be used in db insert later.
     */
    private static ContentValues populateDraftTable(ConversationId conversationId, String subject,
            String bodyText, long timestamp, int priority) {
        // Scheduled columns are not set here; saveScheduledDraft adds them to the returned values.
        ContentValues contentValues = new ContentValues();
        contentValues.put("conversation_id", conversationId.getKey());
        contentValues.put("subject", subject);
        contentValues.put("bodytext", bodyText);
        contentValues.put("timestamp", timestamp);
        contentValues.put("priority", priority);
        return contentValues;
    }

    /**
     * Note: This method should be used from within a transaction to ensure safety of db.
     *
     * @param id the draft id
     * @param uri the uri to insert
     * @return the id of the database entry can be -1 if insert failed
     */
    private static long insertIntoDraftUriTable(SQLiteDatabase db, long id,
            Uri uri) {
        ContentValues draftUris = new ContentValues();
        draftUris.put("draft_id", id);
        // Stored as the uri's string form; getUrisFromDraft turns it back with Uri.parse.
        draftUris.put("uri", uri.toString());
        long i = db.insert("draft_uris", null, draftUris);
        return i;
    }

    /**
     * Note: This method should be used from within a transaction to ensure safety of db.
     *
     * @param id the draft id
     * @param participant the added participant
     * @return id of participant, -1 if insert fails
     */
    private static long insertIntoDraftParticipantTable(SQLiteDatabase db, long id,
            Participant participant) {
        ContentValues draftParticipants = new ContentValues();
        draftParticipants.put("draft_id", id);
        // Only the address is stored; reads rebuild each participant from the address alone.
        draftParticipants.put("participant", participant.getAddress());
        long i = db.insert("draft_participants", null, draftParticipants);
        return i;
    }

    /**
     * Note: This method should be used from within a transaction to ensure safety of db.
     *
     * @param db the database
     * @param id the draft id to search for
     * @return a list of the uris
     */
    private static List<Uri> getUrisFromDraft(SQLiteDatabase db, long id) {
        // Returns an empty list, never null, when the draft has no uris.
        String selection = "draft_id = ? ";
        String[] selectionArgs = {Long.toString(id)};
        List<Uri> uris = new ArrayList<Uri>();
        // No ORDER BY is given, so row order is whatever SQLite returns; saveDraft compares uri
        // lists with order-sensitive List.equals.
        try (Cursor cursor = db.query("draft_uris", null, selection,
                selectionArgs, null, null, null)) {
            int dbUriIdx = cursor.getColumnIndex("uri");
            while (cursor.moveToNext()) {
                String uriString = cursor.getString(dbUriIdx);
                uris.add(Uri.parse(uriString));
            }
        }
        return uris;
    }

    /**
     * Note: This method should be used from within a transaction to ensure safety of db.
     *
     * @param db the database
     * @param id the draft id to search for
     * @return a list of the participants
     */
    private static List<Participant> getParticipantsFromDraft(SQLiteDatabase db,
            long id) {
        String[] selectionArgs = {Long.toString(id)};
        String selection = "draft_id = ? ";
        // Returns an empty list, never null, when the draft has no participants.
        List<Participant> participants = new ArrayList<Participant>();
        try (Cursor cursor = db.query("draft_participants", null, selection,
                selectionArgs, null, null, null)) {
            int cursorParticipantPosition = cursor.getColumnIndex(
                    "participant");
            while (cursor.moveToNext()) {
                String address = cursor.getString(cursorParticipantPosition);
                participants.add(new Participant(address));
            }
        }
        return participants;
    }

    @Override
    public Draft getLatestScheduledDraft(ConversationId conversationId) {
        if (DEBUG) {
            LogUtil.log("conversationId '").add(conversationId).add("'").flushAsDebug();
        }
        // Both columns must differ from -1. Example: a row with scheduled_time 5000 and
        // scheduled_sub_id -1 matches neither this filter nor the ordinary-draft filter.
        String selection = "conversation_id = ? "
                + " AND " + "scheduled_time != ? "
                + " AND " + "scheduled_sub_id != ? ";
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        db.beginTransaction();
        String[] selectionArgs = new String[] {conversationId.getKey(), "-1", "-1"};
        Draft draft;
        try (Cursor cursor = db.query("drafts", null, selection, selectionArgs, null, null,
                "timestamp DESC LIMIT 1")) {
            if (cursor != null && cursor.moveToNext()) {
                draft = getDraft(db, conversationId, cursor);
            } else {
                // There is no draft yet
                draft = null;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return draft;
    }

    /**
     * Returns an open cursor over every scheduled row, newest first; the caller owns it and must
     * close it.
     */
    @Override
    public Cursor getAllScheduledMessagesCursor() {
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        String selection = "scheduled_time != ? "
                + " AND " + "scheduled_sub_id != ? ";
        String[] selectionArgs = new String[] {"-1", "-1"};
        String sortOrder = "timestamp DESC";
        Cursor resultCursor;
        try {
            db.beginTransaction();
            resultCursor = db.query("drafts", null, selection, selectionArgs,
                    null, null, sortOrder);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return resultCursor;
    }

    /**
     * Looks a scheduled draft up by row id; if the id belongs to an ordinary draft, null is
     * returned.
     */
    @Override
    public Draft getScheduledDraft(long draftId, ConversationId conversationId) {
        if (DEBUG) {
            LogUtil.log("draftId '").add(draftId)
                    .add("' conversationId '").add(conversationId)
                    .add("'").flushAsDebug();
        }
        String selection = "_id = ? "
                + " AND " + "scheduled_time != ? "
                + " AND " + "scheduled_sub_id != ? ";
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Draft draft;
        String[] selectionArgs =
                new String[] {String.valueOf(draftId), "-1", "-1"};
        String sortOrder = "timestamp DESC" + " LIMIT 1";
        try (Cursor cursor = db.query("drafts", null, selection, selectionArgs,
                null, null, sortOrder)) {
            db.beginTransaction();
            if (cursor != null && cursor.moveToNext()) {
                // A null conversationId is filled in from the row's conversation_id column by
                // getDraft.
                draft = getDraft(db, conversationId, cursor);
            } else {
                draft = null;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return draft;
    }

    /**
     * Returns the scheduled draft with the earliest scheduled_time, or null when nothing is
     * scheduled.
     */
    @Override
    public Draft getNextScheduledDraft() {
        String selection = "scheduled_time != ? "
                + " AND " + "scheduled_sub_id != ? ";
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Draft draft;
        db.beginTransaction();
        String[] selectionArgs =
                new String[] {"-1", "-1"};
        String sortOrder = "scheduled_time ASC" + " LIMIT 1";
        try (Cursor cursor = db.query("drafts", null, selection, selectionArgs,
                null, null, sortOrder)) {
            if (cursor != null && cursor.moveToNext()) {
                // Scheduled drafts span conversations, so the id comes from the row.
                draft = getDraft(db, null, cursor);
            } else {
                draft = null;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return draft;
    }

    /**
     * Deletes by _id alone, without the -1 checks, and returns the number of rows removed.
     */
    @Override
    public int deleteScheduledDraft(long id) {
        if (DEBUG) {
            LogUtil.log("draftId '").add(id)
                    .add("'").flushAsDebug();
        }
        int rowsDeleted;
        synchronized (mModifyDraftLock) {
            String selection = "_id = ? ";
            String[] selectionArgs = new String[] {Long.toString(id)};
            SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                rowsDeleted = db.delete("drafts", selection, selectionArgs);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Runs after the delete commits, so whatever it reads no longer holds this row. The
            // listeners below are told while mModifyDraftLock is still held.
            ScheduledDraftService.scheduleNextDraft(
                    ConversationsApp.getAppContext());
            for (DraftsListener listener : mDraftsListeners) {
                listener.onScheduledDraftDeleted();
            }
        }
        return rowsDeleted;
    }

    /**
     * Each call inserts a new row: no duplicate check is made here and mModifyDraftLock is not
     * taken.
     */
    @Override
    public long saveScheduledDraft(ConversationId conversationId, String subject,
            String bodyText, List<Participant> participants, List<Uri> uris,
            int priority, long scheduledTime, int subscriptionId) throws DuplicateDraftException {
        long id = -1;

        long timestamp = System.currentTimeMillis();

        if (DEBUG) {
            LogUtil util = LogUtil.log("conversationId '")
                    .add(conversationId).add("' subject '")
                    .add(subject).add("' bodyText '")
                    .add(bodyText).add("' priority '")
                    .add(priority).add("'");
            util.add(" participants: ");
            for (Participant p : participants) {
                util.add(p.getAddress()).add(", ");
            }
            util.add(" uris: ");
            for (Uri uri : uris) {
                util.add(uri.toString()).add(", ");
            }
            util.flushAsDebug();
        }
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        db.beginTransaction();
        ContentValues contentValues = populateDraftTable(conversationId, subject, bodyText,
                timestamp, priority);
        // These two values mark the row as scheduled; both must differ from -1 for the scheduled
        // queries to find it.
        contentValues.put("scheduled_time", scheduledTime);
        contentValues.put("scheduled_sub_id", subscriptionId);
        id = db.insert("drafts", null, contentValues);
        if (uris != null) {
            for (Uri uri : uris) {
                insertIntoDraftUriTable(db, id, uri);
            }
        }
        if (participants != null) {
            for (Participant participant : participants) {
                insertIntoDraftParticipantTable(db, id, participant);
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        // Listeners are told first, then ScheduledDraftService is asked to schedule the next
        // draft, which may be this new row.
        fireOnDraftSaved();
        ScheduledDraftService.scheduleNextDraft(ConversationsApp.getAppContext());
        return id;
    }

}
