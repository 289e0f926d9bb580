package com.velnenor.conversations.transaction;

/**
 * The waiting times before each retry of a failed MMS transaction.
 */
final class DefaultRetryScheme {
    /**
     * Milliseconds to wait before the retry with the same index.
     */
    static final long[] sDefaultRetryScheme = {
            0, 60 * 1000L, 5 * 60 * 1000L, 10 * 60 * 1000L, 30 * 60 * 1000L };

    final int mRetriedTimes;

    DefaultRetryScheme(int retriedTimes) {
        // Clamped to 0..4: 7 gives 4 (30 minutes), and -1 gives 0.
        mRetriedTimes = Math.max(0, Math.min(retriedTimes, sDefaultRetryScheme.length - 1));
    }

    static int getRetryLimit() {
        // 5, one retry per entry of the scheme.
        return sDefaultRetryScheme.length;
    }
}
