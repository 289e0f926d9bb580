package com.sonyericsson.conversations.ui;

import android.util.Log;

import java.util.HashMap;

/**
 * Global utility to hold objects shared by various activities.
 * The parameters of the activities also must carry references to used SharedPileDataPool objects.
 */
public class SharedPileDataPool {

    private static final String TAG = "SharedPileDataPool";

    public static final String MESSAGE_CONTENT_ADAPTER_INTENT_EXTRA = "message_content_adapter";
    public static final String MASTER_PILE_VIEW_INTENT_EXTRA = "master_pile_view";


    /**
     * Keys start at NO_KEY and are pre-incremented, so the first issued key is 0 and NO_KEY is
     * never issued.
     */
    public static final long NO_KEY = -1;

    private static long sPoolKey = NO_KEY;
    /**
     * Static pools keep entries until removed explicitly; each added entry should be removed with
     * its key when done.
     */
    private static HashMap<Long, MessageContentAdapter> sContentAdapterPool =
        new HashMap<Long, MessageContentAdapter>();
    private static HashMap<Long, PileView> sMasterPileViewPool =
            new HashMap<Long, PileView>();


    /**
     * @param adapter the adapter (contains e.g. messages and listeners)
     *        to be shared with e.g. MessageActivity
     * @return key
     */
    public static long addMessageContentAdapterToPool(MessageContentAdapter adapter) {

        long key = generateKey();
        sContentAdapterPool.put(key, adapter);
        return key;
    }

    /**
     * @param key key
     */
    public static void removeMessageContentAdapterFromPool(long key) {

        // Removing an unknown or already removed key only logs a warning.
        MessageContentAdapter removed = sContentAdapterPool.remove(key);
        if (null == removed) {
            Log.w(TAG, "removeMessageContentAdapterFromPool called with invalid key: " + key);
        }
    }

    /**
     * @param key key
     * @return MessageContentAdapter
     */
    public static MessageContentAdapter getMessageContentAdapter(long key) {

        // Returns null for an unknown key, so callers must check.
        MessageContentAdapter adapter = sContentAdapterPool.get(key);
        if (null == adapter) {
            Log.w(TAG, "No adapter found with key: " + key);
        }

        return adapter;
    }

    /**
     * @param pileView pile view
     * @return long
     */
    public static long addMasterPileViewToPool(PileView pileView) {

        long key = generateKey();
        sMasterPileViewPool.put(key, pileView);

        return key;
    }

    /**
     * @param key key
     */
    public static void removeMasterPileViewFromPool(long key) {

        PileView pileView = sMasterPileViewPool.remove(key);
        if (null == pileView) {
            Log.w(TAG, "removeMasterPileViewFromPool called with invalid key: " + key);
        }
    }

    /**
     * @param key master pile view
     * @return PileView
     */
    public static PileView getMasterPileView(long key) {

        PileView pileView = sMasterPileViewPool.get(key);
        if (null == pileView) {
            Log.w(TAG, "No PileView found with key: " + key);
        }

        return pileView;
    }

    /**
     * @return unique long
     */
    private synchronized static long generateKey() {

        return ++sPoolKey;
    }
}
