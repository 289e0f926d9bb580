/*
 * Sets up what is needed to draw a default contact avatar: a dithered, anti-aliased, fully opaque
 * paint, the theme's primary color and the default contact picture drawable. All three are
 * resolved once in the constructor from the given context's theme and resources, so later theme
 * changes are not picked up.
 */
package com.sonyericsson.conversations.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.sonyericsson.conversations.R;

final class JohnnyGenerator {

    final Paint mPaint;
    int mDefaultColor;
    final Drawable mDefaultJohnnyAvatar;

    private final Context mContext;

    public JohnnyGenerator(Context context) {
        mContext = context;

        mPaint = new Paint();
        mPaint.setDither(true);
        mPaint.setAntiAlias(true);
        mPaint.setAlpha(255);

        final TypedValue typedValue = new TypedValue();
        // Passing true follows attribute references, so data holds the resolved value rather than
        // a reference id.
        mContext.getTheme().resolveAttribute(android.R.attr.colorPrimary, typedValue, true);

        mDefaultColor = typedValue.data;
        mDefaultJohnnyAvatar = mContext.getDrawable(R.drawable.semc_ic_big_contact_picture_normal);
    }
}
