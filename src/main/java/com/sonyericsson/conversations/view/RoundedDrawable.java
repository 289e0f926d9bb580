/*
 * Paints a bitmap as an oval filling the drawable's bounds, scaled to fit and centred through a
 * shader. A drawable source becomes a bitmap on the first bounds change: a BitmapDrawable gives
 * its bitmap directly, and any other drawable is rendered into a new ARGB bitmap. Each bounds
 * change rebuilds the shader matrix, so draw only fills the oval and needs bounds to have been set
 * first.
 */
package com.sonyericsson.conversations.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Drawable utilizing drawable as an oval shaped drawable.
 *
 */
public class RoundedDrawable extends Drawable {

    /**
     * Source bitmap rectangle, current bounds, and the matrix mapping the first onto the second;
     * all three are reused on every bounds change.
     */
    private final RectF mBitmapRect = new RectF();
    private final RectF mBoundsRect = new RectF();
    private final Matrix mShaderMatrix = new Matrix();
    private Paint mPaint;
    private Bitmap mBaseBitmap;
    private Drawable mBaseDrawable;
    private BitmapShader mShader;

    private RoundedDrawable() {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        // Anti-aliasing smooths the oval edge; the shader is attached later, in onBoundsChange.
        mPaint.setAntiAlias(true);
    }

    /**
     * Create circle image for given source.
     *
     * @param source The source bitmap
     * @return The circle image
     */
    public static RoundedDrawable createForBitmap(Bitmap source) {
        RoundedDrawable drawable = new RoundedDrawable();
        drawable.setBitmap(source);
        return drawable;
    }

    /**
     * Create circle image for given drawable.
     *
     * @param baseDrawable the drawable
     * @return the rounded image.
     */
    public static RoundedDrawable createForDrawable(Drawable baseDrawable) {
        RoundedDrawable drawable = new RoundedDrawable();
        // Conversion to a bitmap waits for the first bounds change, when the target size is known.
        drawable.mBaseDrawable = baseDrawable;
        return drawable;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mBoundsRect.set(bounds);
        // Only the first bounds change creates a bitmap; later resizes rescale that same bitmap.
        if (mBaseBitmap == null) {
            Bitmap bitmap;
            Drawable drawable = mBaseDrawable;
            int minValue = (int) mBoundsRect.width();
            int defaultValue = (int) mBoundsRect.height();
            if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            } else {
                // The bitmap is at least as large as the bounds, and an intrinsic size of -1
                // (none) falls back to them: a 24x24 drawable in 96x96 bounds gives a 96x96
                // bitmap.
                int width = Math.max(drawable.getIntrinsicWidth(), minValue);
                int height = Math.max(drawable.getIntrinsicHeight(), defaultValue);
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // Resizes the source drawable's own bounds to the bitmap so that it fills it.
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }
            setBitmap(bitmap);
        }

        mBitmapRect.set(0f, 0f, mBaseBitmap.getWidth(), mBaseBitmap.getHeight());
        // CENTER keeps the aspect ratio: a 200x100 bitmap in 50x50 bounds scales by 0.25 to 50x25,
        // shifted 12.5 down, and CLAMP stretches edge pixels over the rest of the oval.
        mShaderMatrix.setRectToRect(mBitmapRect, mBoundsRect, Matrix.ScaleToFit.CENTER);
        mShader.setLocalMatrix(mShaderMatrix);
        mPaint.setShader(mShader);
    }

    private void setBitmap(Bitmap bitmap) {
        mBaseBitmap = bitmap;
        mShader = new BitmapShader(mBaseBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawOval(mBoundsRect, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Pixels outside the oval stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
