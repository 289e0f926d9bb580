package com.android.ex.chips.recipientchip;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

/**
 * Convenience class for replacing some inline text with a drawable. Unlike ImageSpan this
 * this class inserts no additional characters allowing you to replace existing text.
 *
 * This class is designed to be extended:
 *
 * <ul><li>Modify {@link #getSize(Paint, CharSequence, int, int, Paint.FontMetricsInt)} to adjust the
 * width returned by getSize. Textview's use fixed sized windows for drawing so this call is
 * necessary to prevent your drawable from being cut off by the window.</li>
 *
 * <li>Modify {@link #getBounds()} to adjust the bounds taken by your drawable.</li>
 *
 * </ul>
 *
 * <b> This class requires that the text to which this is attached be set to {@link
 * android.widget.TextView.BufferType#SPANNABLE}.</b>
 */
public class ReplacementDrawableSpan extends ReplacementSpan {
    public float mExtraMargin;
    protected Drawable mDrawable;
    /**
     * Scratch paint shared by all instances. Each getSize overwrites it with the caller's paint
     * before reading metrics.
     */
    protected static final Paint sWorkPaint = new Paint();

    public ReplacementDrawableSpan(Drawable d) {
        mDrawable = d;
    }

    protected Rect getBounds() {
        return mDrawable.getBounds();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Metrics are read from the copy, so the caller's Paint is not touched.
        sWorkPaint.set(paint);
        if (fm != null) {
            sWorkPaint.getFontMetricsInt(fm);
            Rect bounds = getBounds();
            // Bounds.bottom is used as the height, so bounds are expected to start at top 0.
            int drawableHeight = bounds.bottom;
            int textHeight = fm.descent - fm.ascent;
            // Example: drawable 60, text 40 and top -45 give need 10. With margin 8, ascent
            // becomes min(-45, -55) - 4 = -59. If the drawable is shorter, need is negative and
            // min/max keep the original extent.
            int need = (drawableHeight - textHeight) / 2;
            // The cast truncates before halving, so a margin of 7.9 becomes 7 and then 3.
            int halfMargin = (int) mExtraMargin / 2;
            fm.ascent = Math.min(fm.top, fm.top - need) - halfMargin;
            fm.descent = Math.max(fm.bottom, fm.bottom + need) + halfMargin;
            fm.top = fm.ascent;
            fm.bottom = fm.descent;
        }
        Rect bounds = getBounds();

        // Width is bounds.right, which assumes a left edge of 0.
        return bounds.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
            int bottom, Paint paint) {
        canvas.save();
        int actualBottom = mDrawable.getBounds().bottom;
        int actualBottomDiff = bottom - actualBottom;
        int offset = actualBottomDiff + top;
        // Centers the drawable in the line. Top 0, bottom 80 and drawable bottom 60 give an offset
        // of 10.
        offset /= 2;
        canvas.translate(x, offset);
        mDrawable.draw(canvas);
        canvas.restore();
    }
}
