/*
 * ImageView that wraps each drawable or bitmap it is given in a RoundedDrawable, so it is drawn as
 * an oval.
 */
package com.sonyericsson.conversations.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * A custom ImageView which has cached rounded bitmap for better performance.
 */
public class RoundedImageView extends ImageView {

    /**
     * Resource id compared in setImageResource; both direct image setters reset it to 0.
     */
    private int mOldResId;

    /**
     * @param context See {@link ImageView#ImageView(android.content.Context)}
     */
    public RoundedImageView(Context context) {
        super(context);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        mOldResId = 0;
        // Null is passed through unwrapped, which clears the image.
        super.setImageDrawable(drawable == null ? null : RoundedDrawable.createForDrawable(drawable));
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        mOldResId = 0;
        super.setImageDrawable(RoundedDrawable.createForBitmap(bitmap));
    }

    @Override
    public void setImageResource(int resId) {
        if (mOldResId != resId) {
            mOldResId = resId;
            // Goes through the override above, so the loaded drawable is wrapped too.
            setImageDrawable(getContext().getDrawable(resId));
        }
    }
}
