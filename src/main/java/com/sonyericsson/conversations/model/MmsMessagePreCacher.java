package com.sonyericsson.conversations.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.PduHeaders;
import com.sonyericsson.provider.MessageProjection;
import com.velnenor.conversations.debug.LogUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Used to cache MMS messages and participant info.
 */
public final class MmsMessagePreCacher {
    /**
     * Compile-time switch for debug logging of the caching steps.
     */
    static final boolean DEBUG = false;

    final Context mContext;

    /**
     * Volatile because it is written on the executor thread and read from others.
     */
    public volatile long mThreadId = -1;

    /**
     * One shared worker runs all caching tasks in order, so the cursor is never used by two tasks
     * at once.
     */
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Owned by the executor thread: tasks close and replace it there.
     */
    Cursor mCursor = null;

    public Future mCurrentTask;

    /**
     * Constructor.
     * @param context UI context passed from caller
     */
    public MmsMessagePreCacher(Context context) {
        mContext = context.getApplicationContext();
    }


    /**
     * Cache the message at the cursors position.
     */
    void preCacheMessage() {
        // The cursor must be positioned on an MMS row; loading participants and slides fills the
        // shared model cache.
        MmsMessage message = MmsMessage.fromCursor(mContext, mCursor,
                MessageProjection.MessageProjectionType.MMS);
        if (DEBUG) {
            LogUtil.log("Pre cache message at pos: ").add(mCursor.getPosition())
                    .add(", key: ").add(message.getKey()).flushAsDebug();
        }
        try {
            // Get participant info + slide show.
            message.fetchParticipantsInfo();
            message.getSlideshow();
        } catch (MmsException ignored) {
            // Ignored.
            return;
        }
    }

    /**
     * Loads the MMS messages of a thread and pre caches the ones near the first one.
     */
    public static final class LoadThreadTask implements Runnable {
        final MmsMessagePreCacher preCacher;

        final long threadId;

        public LoadThreadTask(MmsMessagePreCacher preCacher, long threadId) {
            super();
            this.preCacher = preCacher;
            this.threadId = threadId;
        }


        @Override
        public void run() {
            // Set before the query so -1 clears the thread and leaves no cursor.
            preCacher.mThreadId = threadId;

            if (MmsMessagePreCacher.DEBUG) {
                LogUtil.log("threadId: ").add(preCacher.mThreadId).flushAsDebug();
            }

            // The previous thread's cursor is closed first so each task holds only one open
            // cursor.
            if (preCacher.mCursor != null) {
                preCacher.mCursor.close();
                preCacher.mCursor = null;
            }

            boolean startPositionFound = false;
            if (-1 != preCacher.mThreadId) {
                // Query for all mms messages in this thread.
                String whereClause = Telephony.Mms.MESSAGE_BOX + " != "
                        + Telephony.Mms.MESSAGE_BOX_DRAFTS
                        + " AND ("
                        + Telephony.Mms.MESSAGE_TYPE + " = "
                        + PduHeaders.MESSAGE_TYPE_SEND_REQ + " OR "
                        + Telephony.Mms.MESSAGE_TYPE + " = "
                        + PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF + " OR "
                        + Telephony.Mms.MESSAGE_TYPE + " = "
                        + PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND + ")";
                preCacher.mCursor = preCacher.mContext.getContentResolver().query(Telephony.Mms.
                        CONTENT_URI, MessageProjection.getMmsProjection(),
                        Telephony.Mms.THREAD_ID + " = ? AND " + whereClause,
                        new String[] { String.valueOf(preCacher.mThreadId) }, null);
                // An empty result leaves the cursor open but starts no caching.
                if (preCacher.mCursor != null && preCacher.mCursor.moveToFirst()) {
                    startPositionFound = true;
                }
            }
            if (startPositionFound) {
                // Always position 0 here, so only the forward steps find rows.
                int mPos = preCacher.mCursor.getPosition();
                int maxPreload = 10;

                // Cache messages, start with 1 in front (if possible), 1 back (if possible),
                // 2 in front (...) and so on.
                // Example, if list item 30 is the start position,
                // caching will start with list item number 31, 29, 32, 28, 33, 27
                // and so on up to maxPreload - 1 steps in each direction.

                for (int i = 1; i < maxPreload ; i++) {
                    // Go forward one step.
                    if (preCacher.mCursor.moveToPosition(mPos + i)) {
                        preCacher.preCacheMessage();
                    }

                    // Go backwards one step.
                    if (preCacher.mCursor.moveToPosition(mPos - i)) {
                        preCacher.preCacheMessage();
                    }
                }
                if (MmsMessagePreCacher.DEBUG) {
                    LogUtil.log("Finished caching, is canceled: ").flushAsDebug();
                }
            }
        }
    }

    /**
     * Pre caches the MMS messages near the given message in the loaded thread.
     */
    public static final class PreCacheNearMessageTask implements Runnable {
        final MmsMessagePreCacher preCacher;

        final Uri uri;

        public PreCacheNearMessageTask(MmsMessagePreCacher preCacher, Uri uri) {
            super();
            this.preCacher = preCacher;
            this.uri = uri;
        }

        @Override
        public void run() {
            boolean startPositionFound = false;
            // Searches the cursor loaded by the thread task; with no cursor yet, nothing is cached.
            if (preCacher.mCursor != null && preCacher.mCursor.moveToFirst()) {
                int cursorColumn = preCacher.mCursor.getColumnIndex(Telephony.Mms._ID);
                // The URI's last segment must be a numeric id, otherwise parseLong throws.
                long id = Long.parseLong(uri.getLastPathSegment());
                do {
                    long tempId = preCacher.mCursor.getLong(cursorColumn);
                    if (id == tempId) {
                        startPositionFound = true;
                        break;
                    }
                } while (preCacher.mCursor.moveToNext());
            }

            // A message not found in the loaded thread starts no caching.
            if (startPositionFound) {
                if (MmsMessagePreCacher.DEBUG) {
                    LogUtil.log("start pos: ").add(preCacher.mCursor.getPosition())
                            .add(", key: ").add(uri).flushAsDebug();
                }
                int mPos = preCacher.mCursor.getPosition();
                int maxPreload = 10;

                // Cache messages, start with 1 in front (if possible), 1 back (if possible),
                // 2 in front (...) and so on.
                // Example, if list item 30 is the start position,
                // caching will start with list item number 31, 29, 32, 28, 33, 27
                // and so on up to maxPreload - 1 steps in each direction.

                for (int i = 1; i < maxPreload ; i++) {
                    // Go forward one step.
                    if (preCacher.mCursor.moveToPosition(mPos + i)) {
                        preCacher.preCacheMessage();
                    }

                    // Go backwards one step.
                    if (preCacher.mCursor.moveToPosition(mPos - i)) {
                        preCacher.preCacheMessage();
                    }
                }
                if (MmsMessagePreCacher.DEBUG) {
                    LogUtil.log("Finished caching, is canceled: ").flushAsDebug();
                }
            }
        }
    }
}
