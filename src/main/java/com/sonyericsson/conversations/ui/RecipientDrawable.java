package com.sonyericsson.conversations.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextPaint;
import android.text.TextUtils;

/**
 * RecipientDrawable is for build drawable that can be used in span.
 * RecipientDrawable have asize based on text width but have background image
 * that is used as minimum size of drawable.
 */
public class RecipientDrawable extends Drawable {
    /**
     * Holds a NinePatchDrawable only, since setBackground rejects any other type; draw() needs it
     * set first.
     */
    private NinePatchDrawable mNinePatchDrawable;
    private int mBackgroundWidth = 0;
    private int mBackgroundHigth = 0;
    private String mText;
    private int mOffsetY = 0;
    private int mOffsetX = 0;
    private TextPaint mPaint;
    private int mMaxDrawableWidth = 0;

   /**
    * Create RecipientDrawable{@link RecipientDrawable}.
    * @param paint . Must be same as paint used for recipient text on textview
    * @param textSize on recipients text.
    */
    public RecipientDrawable(TextPaint paint, float textSize) {
        // The paint is copied, so changes to colour, alpha or filter here do not touch the
        // caller's paint.
        mPaint = new TextPaint(paint);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextSize(textSize);
    }

    /**
     * Set Maximum width of drawable.
     * @param maxDrawableWidth is width int pixels.
     */
    public void setMaxDrawableWidth(int  maxDrawableWidth) {
        mMaxDrawableWidth = maxDrawableWidth;
    }

    /**
     * Set Text that drawable should paint.
     * @param text is string to paint on drawable.
     */
    public void setText(String text) {
        mText = text;
        invalidateSelf();
    }

    /**
     * Set background to Drawable.
     * @param drawable 9patch png
     */
    public void setBackground(Drawable drawable) {
        if (!(drawable instanceof NinePatchDrawable)) {
            throw new IllegalArgumentException("Background is not valid 9-patch png");
        }
        mNinePatchDrawable = (NinePatchDrawable)drawable;
        mBackgroundWidth = mNinePatchDrawable.getIntrinsicWidth();
        mBackgroundHigth = mNinePatchDrawable.getIntrinsicHeight();

        Rect rcPadding = new Rect();
        mNinePatchDrawable.getPadding(rcPadding);
        mOffsetX = rcPadding.left;
        // Baseline is placed so the font's bottom sits on the drawable's bottom edge; depends on
        // getIntrinsicHeight, so the background must be set before this.
        mOffsetY = getIntrinsicHeight() - mPaint.getFontMetricsInt().bottom;
        invalidateSelf();
    }

    private int textWidth(String str) {
        return (str != null) ? (int) mPaint.measureText(str, 0, str.length()) : 0;
    }

    private int maxTextHeight() {
        return mPaint.getFontMetricsInt().descent - mPaint.getFontMetricsInt().ascent;
    }

    @Override
    public void draw(Canvas canvas) {
        // Bounds are rebuilt on every draw so the nine-patch stretches to the current text width,
        // capped by mMaxDrawableWidth.
        mNinePatchDrawable.setBounds(new Rect(0, 0, getIntrinsicWidth(), getIntrinsicHeight()));
        mNinePatchDrawable.draw(canvas);

        int offsetX;
        offsetX = mBackgroundWidth - textWidth(mText);
        // Centring needs free space wider than both side paddings; e.g. background 100, text 60,
        // padding 10 gives 40 > 20, so text starts at x = 20.
        if (offsetX > mOffsetX * 2) {
            /* Text is centered on the background. */
            canvas.drawText(mText, 0, mText.length(), offsetX / 2.0f, mOffsetY, mPaint);
        } else {
            /* Text alignd to left because text is larget than bubble background size. */
            offsetX = mMaxDrawableWidth - mOffsetX * 2;
            // The ellipsize width is the max width less both paddings; with a max width of 0 the
            // text collapses to an ellipsis or nothing.
            CharSequence t = TextUtils.ellipsize(mText.subSequence(0, mText.length()),
                    mPaint, offsetX, TextUtils.TruncateAt.END);
            canvas.drawText(t, 0, t.length(), mOffsetX, mOffsetY, mPaint);
        }
    }

    @Override
    public int getIntrinsicHeight() {
       // Height never drops below the background's intrinsic height, even for short text.
       return  Math.max(mBackgroundHigth, maxTextHeight());
    }

    @Override
    public int getIntrinsicWidth() {
        // Width is text plus left padding on both sides, at least the background width, and never
        // more than mMaxDrawableWidth; with the default max of 0 the width is 0.
        return Math.min(mMaxDrawableWidth,
                Math.max(mBackgroundWidth, textWidth(mText) + mOffsetX * 2));
    }

    /**
     * We don't need pixelformat but its required to override but we overriding
     * those methods not have anything on those.
     */
    @Override
    public int getOpacity() {
        // Zero matches PixelFormat.UNKNOWN.
        return 0;
    }

    /**
     * Set aplha value.
     * @param alpha of bubble.
     */
    @Override
    public void setAlpha(int alpha) {
        // Alpha applies to the text only; the background keeps its own alpha.
        mPaint.setAlpha(alpha);
    }

    /**
     * Set ColorFilter.
     * @param cf is color filter.
     */
    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }
}
