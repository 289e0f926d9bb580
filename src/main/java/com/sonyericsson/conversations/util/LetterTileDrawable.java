/*
 * Draws a circle filled with a per-instance color, then either one centered letter or a shared
 * default person bitmap scaled into it. The first constructor call loads the palette, default
 * color, font color, letter ratio, avatar bitmap and typeface into static fields, and every later
 * instance reuses them. The paint used for drawing is also static and is reconfigured on each draw
 * call. The per-instance paint only stores the alpha and color filter set from outside, and draw
 * copies its alpha onto the circle.
 */
package com.sonyericsson.conversations.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.sonyericsson.conversations.R;

/**
 * Drawable showing a letter, or a default avatar, on a colored circle.
 */
public final class LetterTileDrawable extends Drawable {

    // sColors contain all available color
    static TypedArray sColors;
    // Default tile color.
    static int sDefaultColor;
    private static int sTileFontColor;
    private static float sLetterToTileRatio;

    private static Bitmap sDefaultPersonAvatar;
    private static final Paint sPaint = new Paint();
    private static final Rect sRect = new Rect();
    private static final char[] sFirstChar = new char[1];

    Character mLetter;
    private final Paint mPaint;
    int mColor;
    float mScale = 1.0f;
    private float mOffset = 0f;

    LetterTileDrawable(Context context) {
        final Resources res = context.getResources();
        // sColors acts as the loaded flag: all static resources are filled together, from the
        // resources of whichever context builds the first tile.
        if (sColors == null) {
            sColors = res.obtainTypedArray(R.array.letter_tile_colors);
            sDefaultColor = ContextCompat.getColor(context, R.color.letter_tile_default_color);
            sTileFontColor = ContextCompat.getColor(context, R.color.letter_tile_font_color);
            // With base and parent base of 1, getFraction returns the fraction as a plain float;
            // for example, 0.5 on a 96 px tile gives 48 px text at scale 1.
            sLetterToTileRatio = res.getFraction(R.fraction.letter_to_tile_ratio, 1, 1);

            sDefaultPersonAvatar = BitmapFactory.decodeResource(res, R.drawable.ic_person_avatar);
            sPaint.setTypeface(Typeface.create(
                    res.getString(R.string.letter_tile_letter_font_family), Typeface.NORMAL));
            sPaint.setTextAlign(Paint.Align.CENTER);
            sPaint.setAntiAlias(true);
        }
        mLetter = null;
        mPaint = new Paint();
        mPaint.setFilterBitmap(true);
        mPaint.setDither(true);
        // A new tile has the default color and no letter, so it draws the avatar until mLetter is
        // set.
        mColor = sDefaultColor;
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        // Hidden tiles and tiles with zero-area bounds draw nothing.
        if (!isVisible() || bounds.isEmpty()) {
            return;
        }
        // Draw background color.
        sPaint.setColor(mColor);
        sPaint.setAlpha(mPaint.getAlpha());
        final Rect bounds2 = getBounds();
        // The circle uses the shorter side as its diameter, so a 100x60 tile gets a radius-30
        // circle centered in its bounds.
        final int minDimension = Math.min(bounds2.width(), bounds2.height());
        canvas.drawCircle(
                bounds2.centerX(), bounds2.centerY(), minDimension / 2, sPaint);
        // Draw the letter if one is set.
        if (mLetter != null) {
            sFirstChar[0] = mLetter;
            // Text size scales with both mScale and the shorter side, keeping the letter
            // proportional to the circle.
            sPaint.setTextSize(mScale * sLetterToTileRatio * minDimension);
            sPaint.getTextBounds(sFirstChar, 0, 1, sRect);
            sPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            sPaint.setColor(sTileFontColor);
            sPaint.setAlpha(138);
            // Subtracting the glyph bounds' exact center moves the letter's visual center onto the
            // tile center; mOffset then shifts it down by a fraction of the height, e.g. 0.1 on
            // 100 px is 10 px.
            canvas.drawText(sFirstChar, 0, 1, bounds2.centerX(), bounds2.centerY()
                    + mOffset * bounds2.height() - sRect.exactCenterY(), sPaint);
            // Returning here keeps the avatar from being drawn over the letter.
            return;
        }
        // Otherwise draw the default person avatar.
        {
            final Bitmap decodedBitmap = sDefaultPersonAvatar;
            final int width = decodedBitmap.getWidth();
            final int height = decodedBitmap.getHeight();
            final Rect destRect1 = copyBounds();
            final int minDimension1 = Math.min(destRect1.width(), destRect1.height());
            // Builds a centered square of side mScale times the shorter side: 100x80 bounds at
            // scale 1 give halfMin 40 and an 80x80 square, moved down by mOffset times the height.
            final int halfMin = (int) (mScale * minDimension1 / 2f);
            destRect1.set(destRect1.centerX() - halfMin,
                    (int) (destRect1.centerY() - halfMin + mOffset * destRect1.height()),
                    destRect1.centerX() + halfMin,
                    (int) (destRect1.centerY() + halfMin + mOffset * destRect1.height()));
            // The source rectangle covers the whole bitmap, so the avatar is stretched or shrunk
            // to fill the destination square.
            sRect.set(0, 0, width, height);
            sPaint.setTextAlign(Paint.Align.CENTER);
            sPaint.setAntiAlias(true);
            sPaint.setAlpha(138);
            canvas.drawBitmap(decodedBitmap, sRect, destRect1, sPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) { mPaint.setAlpha(alpha); }

    @Override
    public int getOpacity() { return PixelFormat.OPAQUE; }

    @Override
    public void setColorFilter(ColorFilter cf) { mPaint.setColorFilter(cf); }

    public static float getAdaptiveIconScale() {
        // The extra inset is added on both sides, so dividing by 1 + 2f fits the tile into the
        // inner area; a fraction of 0.25 gives 1 / 1.5, about 0.667.
        return 1f / (1 + 2 * AdaptiveIconDrawable.getExtraInsetFraction());
    }
}
