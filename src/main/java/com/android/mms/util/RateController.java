package com.android.mms.util;

import android.content.Context;

/**
 * Holds the context through which sent MMS are recorded in the MMS rate table.
 */
public final class RateController {
    private static RateController sInstance;

    public final Context mContext;

    private RateController(Context context) {
        mContext = context;
    }

    /**
     * Each call replaces the instance. getInstance returns null until init has run.
     */
    public static void init(Context context) {
        sInstance = new RateController(context);
    }

    public static RateController getInstance() {
        return sInstance;
    }
}
