package com.sonyericsson.conversations.model;

import android.provider.Telephony;

import com.google.android.mms.pdu.PduHeaders;
import com.sonyericsson.provider.MessageProjection;
import com.velnenor.conversations.debug.LogUtil;

/**
 * Loads the MMS messages of a thread and pre caches the ones near the first one.
 */
    public final class MmsMessagePreCacher$1 implements Runnable {
        final MmsMessagePreCacher preCacher;

        final long threadId;

        public MmsMessagePreCacher$1(MmsMessagePreCacher preCacher, long threadId) {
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
