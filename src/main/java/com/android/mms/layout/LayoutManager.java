package com.android.mms.layout;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Knows the screen size that the regions of a slideshow layout are laid out in.
 */
public final class LayoutManager {
    private Context mContext;
    private int mWidth;
    private int mHeight;

    /**
     * Holds the one instance.
     */
    public static final class LayoutManagerHolder {

        /**
         * Created on first use of the holder class, and the JVM makes that initialization
         * thread-safe.
         */
        public static final LayoutManager INSTANCE = new LayoutManager();
    }

    /**
     * Takes the size of the display in portrait orientation.
     *
     * @param context the context whose display is used
     */
    public void init(Context context) {
        mContext = context;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The shorter side is the width, so the layout stays portrait however the device is held.
        mWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
        mHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Takes the screen size of a new configuration.
     */
    public void initLayoutParameters(Configuration configuration) {
        // Uses the context from init, so init must run first.
        float density = mContext.getResources().getDisplayMetrics().density;
        // Configuration sizes are in dp: 360 dp at density 3.0 gives 1080 px.
        int width = Math.round(configuration.screenWidthDp * density);
        int height = Math.round(configuration.screenHeightDp * density);
        mWidth = Math.min(width, height);
        mHeight = Math.max(width, height);
    }

    public int getLayoutWidth() {
        return mWidth;
    }

    public int getLayoutHeight() {
        return mHeight;
    }
}
