package com.sonyericsson.conversations.model;

import android.content.Context;
import android.database.Cursor;

import com.google.android.mms.MmsException;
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
}
