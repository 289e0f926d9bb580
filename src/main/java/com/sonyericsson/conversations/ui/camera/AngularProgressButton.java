package com.sonyericsson.conversations.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.UiConfig;

/**
 * A round progress button. Draws an arc, from 0 to 360 degrees,
 * depending on the progress fraction.
 *
 */
public class AngularProgressButton extends ImageButton {

    private final Paint mPaint = new Paint();
    private final RectF mDrawArea = new RectF();
    private float mAngle;
    private float mHalfStroke;

    /** {@inheritDoc} */
    public AngularProgressButton(Context context) {
        // This constructor skips init, so the paint keeps its defaults and the stroke inset stays
        // 0.
        super(context);
    }

    /** {@inheritDoc} */
    public AngularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /** {@inheritDoc} */
    public AngularProgressButton(Context context, AttributeSet attrs, int r) {
        super(context, attrs, r);
        init(context);
    }

    private void init(Context context) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
        mPaint.setColor(UiConfig.getPrimaryColor(getContext()));
        float stroke = context.getResources().getDimensionPixelSize(
                R.dimen.inline_audio_completed_stroke_width);
        mPaint.setStrokeWidth(stroke);
        // The arc is inset by half the stroke so the stroke stays inside the view bounds.
        mHalfStroke = 0.5f * stroke;
    }

    /**
     * Set drawing progress. A progress of 0 or less, or a full arc being
     * shown, always updates the angle; otherwise the arc never shrinks.
     * @param fraction The progress, from 0 to 1.
     */
    public void setFraction(float fraction) {
        // For example, a fraction of 0.25 gives a 90 degree arc.
        float newAngle = fraction * 360f;
        // Animation resets such that it will eventually loop.
        // (Going from progress 1.0 to 0 will result in sudden switch
        // from 360 to 0, which will not match the linear animation and
        // wind through 0 in the wrong direction.)
        if (newAngle <= 0 || mAngle >= 360f || mAngle <= newAngle) {
            mAngle = newAngle;
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mDrawArea.set(mHalfStroke, mHalfStroke, w - mHalfStroke, h - mHalfStroke);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The arc starts at 0 degrees, the three o'clock position, and sweeps clockwise.
        canvas.drawArc(mDrawArea, 0, mAngle, false, mPaint);
    }

}
