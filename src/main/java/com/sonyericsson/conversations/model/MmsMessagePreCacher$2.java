package com.sonyericsson.conversations.model;

import android.net.Uri;
import android.provider.Telephony;

import com.velnenor.conversations.debug.LogUtil;

/**
 * Pre caches the MMS messages near the given message in the loaded thread.
 */
public final class MmsMessagePreCacher$2 implements Runnable {
    final MmsMessagePreCacher preCacher;

    final Uri uri;

    public MmsMessagePreCacher$2(MmsMessagePreCacher preCacher, Uri uri) {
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
