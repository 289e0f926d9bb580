package com.sonyericsson.conversations.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.sonyericsson.conversations.R;

/**
 * Custom layout for Conversations message bubbles. This layout will add a corner radius to the
 * background color in order for the children to appear while animating.
 * While being animated, the children are clipped according to the size of the bubble and a mask
 * will be created and applied in order to create a corner radius on the background and outline.
 */
public class ResizeBubbleLayout extends RelativeLayout {

    private Bitmap mAlphaMask;
    private float mCornerRadius;

    /**
     * @param context See {@link View#View(Context)}
     */
    public ResizeBubbleLayout(Context context) {
        super(context);
        init(context);
    }

    /**
     * @param context See {@link View#View(Context, android.util.AttributeSet)}
     * @param attrs   See {@link View#View(Context, android.util.AttributeSet)}
     */
    public ResizeBubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * @param context  See {@link View#View(Context, android.util.AttributeSet, int)}
     * @param attrs    See {@link View#View(Context, android.util.AttributeSet, int)}
     * @param defStyle See {@link View#View(Context, android.util.AttributeSet, int)}
     */
    public ResizeBubbleLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        Resources res = context.getResources();
        mCornerRadius = res.getDimensionPixelSize(R.dimen.conversation_resize_bubble_corner_radius);
        setWillNotDraw(false);
    }

    @Override
    public void draw(Canvas canvas) {
        final int width = getWidth();
        final int height = getHeight();
        // The mask is rebuilt whenever the size differs from the one it was built at.
        if (mAlphaMask == null || mAlphaMask.getWidth() != width
                || mAlphaMask.getHeight() != height) {
            mAlphaMask = Bitmap.createBitmap(width, height, Config.ALPHA_8);

            Canvas maskCanvas = new Canvas(mAlphaMask);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            // Always show opaque rectangle
            maskCanvas.drawRect(0, 0, width, height, paint);

            // CLEAR makes the rounded rectangle transparent, leaving only the corners opaque in
            // the mask.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

            // Show corners as transparent
            RectF rect = new RectF(0, 0, width, height);
            maskCanvas.drawRoundRect(rect, mCornerRadius, mCornerRadius, paint);
        }

        // A new full-size bitmap is allocated on every draw so children render offscreen before
        // masking.
        final Bitmap bmp = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        final Canvas bmpCanvas = new Canvas(bmp);
        super.draw(bmpCanvas);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // Drawing the mask with CLEAR erases the children's pixels under the opaque corners,
        // rounding them.
        bmpCanvas.drawBitmap(mAlphaMask, 0, 0, paint);

        canvas.drawBitmap(bmp, 0, 0, new Paint(Paint.ANTI_ALIAS_FLAG));
    }
}
