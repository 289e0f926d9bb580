package com.android.mms.util;

import java.util.HashMap;

/**
 * Keeps the sending token of each MMS being sent, by message id.
 */
public final class SendingProgressTokenManager {
    private static final HashMap<Long, Long> TOKENS = new HashMap<Long, Long>();

    private SendingProgressTokenManager() {
    }

    /**
     * A later token for the same message id replaces the earlier one. Synchronized on the class.
     */
    public static synchronized void put(long messageId, long token) {
        TOKENS.put(messageId, token);
    }
}
