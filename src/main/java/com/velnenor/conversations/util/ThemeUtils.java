package com.velnenor.conversations.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The background of the action bar in the given (action bar themed) context, or null when
     * the theme sets none.
     */
    public static Drawable getActionBarBackground(Context themedContext) {
        // Reads android:background from the style the theme gives to actionBarStyle.
        TypedArray a = themedContext.obtainStyledAttributes(null,
                new int[] { android.R.attr.background }, android.R.attr.actionBarStyle, 0);
        try {
            return a.getDrawable(0);
        } finally {
            // Recycled in finally so the array goes back even when getDrawable() throws. The
            // drawable stays usable after recycle().
            a.recycle();
        }
    }
}
