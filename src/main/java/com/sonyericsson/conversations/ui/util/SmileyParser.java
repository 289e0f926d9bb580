package com.sonyericsson.conversations.ui.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

/**
 * Turns message text into the spannable the message views show, and holds the image span that
 * sits centred on its text line.
 */
public final class SmileyParser {

    /**
     * Null until init has run.
     */
    public static SmileyParser sInstance;

    /**
     * Creates the shared instance; done once when the application starts.
     */
    public static void init(Context context) {
        sInstance = new SmileyParser();
    }

    /**
     * The text as a spannable for the message views. The app's resources hold no smiley images,
     * so text smileys are kept as they are written.
     */
    public CharSequence addSmileySpans(CharSequence text) {
        // A new builder on every call, so spans added to it later leave the caller's text
        // untouched.
        return new SpannableStringBuilder(text);
    }

    /**
     * An image span drawn centred on the text line, moved down by mYAdjustment pixels.
     */
    public static class CenteredImageSpan extends ImageSpan {

        public int mYAdjustment;

        public CenteredImageSpan(Drawable drawable) {
            super(drawable);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top,
                int y, int bottom, Paint paint) {
            Drawable drawable = getDrawable();
            Paint.FontMetricsInt fm = paint.getFontMetricsInt();
            // y is the baseline, ascent is negative and descent positive. With ascent -20 and
            // descent 6, the line centre is y - 7.
            int lineCentre = y + (fm.descent + fm.ascent) / 2;
            // For a 16 px drawable with top 0 this gives y - 15, so it spans y - 15 to y + 1.
            // Subtracting top also centres bounds that do not start at 0.
            int transY = lineCentre - drawable.getBounds().height() / 2 - drawable.getBounds().top
                    + mYAdjustment;
            // Save and restore keep the translation from affecting later drawing on the canvas.
            canvas.save();
            canvas.translate(x, transY);
            drawable.draw(canvas);
            canvas.restore();
        }
    }
}
