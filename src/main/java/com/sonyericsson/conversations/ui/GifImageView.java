/*
 * Shows an animated GIF, decoded by a GifController, scaled to fit and centered in the view, while
 * still working as a normal ImageView for ordinary images. setGifImageResource and setGifImageURI
 * reset or create the controller, register this view as its listener, and record in mGifTag
 * whether decoding succeeded. Each frame change calls invalidate, and onDraw then draws the
 * current frame through the controller. The ordinary ImageView setters clear mGifTag, so drawing
 * falls back to the superclass. Scale and offsets are worked out lazily on the first draw after
 * loading or measuring zeroes them.
 */
package com.sonyericsson.conversations.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;

public class GifImageView extends ImageView implements GifController.GifListener {

    /**
     * Null until the first GIF load and reused after it, so onDraw takes the superclass path until
     * then.
     */
    private GifController mGifController;
    private float mHeightScale = 0;
    private float mWidthScale = 0;
    private int mDx = 0;
    private int mDy = 0;
    private boolean mGifTag = true;

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifController getController() {
        return mGifController;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mGifTag && mGifController != null) {
            // A zero scale means the values are stale after init or onMeasure, so they are
            // recomputed here once the view has its size.
            if (mWidthScale == 0 || mHeightScale == 0) {
                calculateScale();
            }
            canvas.scale(mHeightScale, mWidthScale);
            // The offsets are in unscaled image units because the canvas is already scaled.
            mGifController.drawImage(canvas, mDx, mDy);
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    public void onFrameChanged() {
        invalidate();
    }

    private void calculateScale() {
        mHeightScale = (float) getHeight() / Float.valueOf(mGifController.getImageHeight());
        mWidthScale = (float) getWidth() / Float.valueOf(mGifController.getImageWidth());
        // Both axes use the smaller ratio so the whole image fits: a 200x100 view showing a 50x50
        // GIF gives 2 for height and 4 for width, so both become 2.
        mHeightScale = (mHeightScale <= mWidthScale) ? mHeightScale : mWidthScale;
        mWidthScale = mHeightScale;
        // Centers the image in the spare space, counted in image units; with the example above, dx
        // = (200/2 - 50)/2 = 25 and dy = (100/2 - 50)/2 = 0.
        mDx = (int) (((getWidth() / mWidthScale) - mGifController.getImageWidth()) / 2);
        mDy = (int) (((getHeight() / mHeightScale) - mGifController.getImageHeight()) / 2);
    }

    private void init() {
        mHeightScale = 0;
        mWidthScale = 0;
        mDx = 0;
        mDy = 0;
        if (mGifController != null) {
            mGifController.reset();
        } else {
            mGifController = new GifController(getContext());
        }
        mGifController.registerGifListener(this);
    }

    public boolean setGifImageResource(int resId) {
        init();
        try {
            mGifTag = mGifController.decodeGifImage(resId);
        } catch (IOException e) {
            // A read failure counts as a failed decode, returning false and leaving drawing to the
            // superclass.
            mGifTag = false;
        }
        return mGifTag;
    }

    public boolean setGifImageURI(Uri uri) {
        init();
        try {
            mGifTag = mGifController.decodeGifImage(uri);
        } catch (IOException e) {
            mGifTag = false;
        }
        return mGifTag;
    }

    @Override
    public void setImageResource(int resId) {
        mGifTag = false;
        super.setImageResource(resId);
    }

    @Override
    public void setImageURI(Uri uri) {
        mGifTag = false;
        try {
            super.setImageURI(uri);
        } catch (OutOfMemoryError e) {
            Log.e("GifImageView", "setImageURI: out of memory: ", e);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        mGifTag = false;
        super.setImageBitmap(bm);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (OutOfMemoryError e) {
            Log.e("GifImageView", "onMeasure: out of memory: ", e);
            // onMeasure must set a measured size, so the spec values are recorded to let the
            // layout pass finish.
            super.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        }

        // Invalidate the scale so it is recalculated on the next draw.
        mWidthScale = 0;
        mHeightScale = 0;
    }
}
