/*
 * Shows recording time as "elapsed / total" text over a two-layer rounded bar. The bar is sized
 * from the inflated text view. The Animation created at inflate calls setFraction on every frame.
 * setFraction measures wall-clock time since mRecordStartTime against mDuration to update the text
 * and the foreground width. dispatchDraw paints the full background, then the foreground clipped
 * to that width, then the children.
 */
package com.sonyericsson.conversations.ui.camera;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.conversations.R;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Video recording progress bar that also displays elapsed time.
 * The progressbar draws a background and a foreground round rect.
 *
 */
public class RecordProgress extends RelativeLayout {

    private Paint mPaint = new Paint();

    private int mForeColor, mBackColor;

    /**
     * Width in pixels of the elapsed part, measured from the bar's left edge.
     */
    private int mProgressValue;

    private float mRadius;

    private Rect mClipRect = new Rect();
    private Rect mClipRectProgress = new Rect();
    private Rect mProgressBounds = new Rect();
    private RectF mProgressRoundRect = new RectF();

    private TextView mView;

    Animation mAnimation;

    /**
     * Total recording length in milliseconds; it is a divisor for the bar fraction and the source
     * of the total-time text.
     */
    int mDuration;
    /**
     * Wall-clock start in milliseconds; 0 means not started and shows zero elapsed time.
     */
    long mRecordStartTime;

    /** {@inheritDoc} */
    public RecordProgress(Context context) {
        super(context);
    }

    /** {@inheritDoc} */
    public RecordProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** {@inheritDoc} */
    public RecordProgress(Context context, AttributeSet attrs, int r) {
        super(context, attrs, r);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mView = (TextView)findViewById(R.id.record_progress_text);
        Resources res = getResources();
        Resources.Theme theme = getContext().getTheme();
        mRadius = res.getDimension(R.dimen.inline_camera_record_progressbar_radius);
        mBackColor = res.getColor(R.color.inline_video_record_progress_background_color, theme);
        mForeColor = res.getColor(R.color.inline_video_record_progress_foreground_color, theme);
        mPaint.setAntiAlias(true);
        // The animation only forwards its progress to setFraction; the drawn width comes from
        // elapsed wall-clock time.
        mAnimation = new Animation() {
            @Override
            protected void applyTransformation(float progress, Transformation unused) {
                setFraction(progress);
            }
        };
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The bar takes the text view's width and height, anchored at this layout's origin.
        mProgressBounds.set(0, 0, mView.getWidth(), mView.getHeight());
        mProgressRoundRect.set(mProgressBounds);

        // Remove the TextView background, as we are drawing our own.
        mView.setBackground(null);

        // And force an update, since setFraction() might have been
        // called earlier, e.g. animation may have started.
        setFraction(0);
    }

    /**
     * Updates the elapsed time text and the progress bar. A fraction of 0 empties
     * the bar, any other value shows the elapsed part of the duration.
     * @param fraction progress, value between 0 - 1.
     */
    public void setFraction(float fraction) {
        long elapsedMillis, elapsedSeconds;
        // For example, a start 65,400 ms ago gives 65 elapsed seconds; with a 120,000 ms duration
        // the text reads "01:05 / 02:00".
        elapsedMillis = (mRecordStartTime == 0 ? 0 : (int)(System.currentTimeMillis() - mRecordStartTime));
        elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(elapsedMillis);
        long durationSeconds = TimeUnit.MILLISECONDS.toSeconds(mDuration);
        // Clamping keeps the elapsed text from passing the total when frames arrive late.
        if (elapsedSeconds > durationSeconds) {
            elapsedSeconds = durationSeconds;
        }

        String time = String.format(Locale.US, "%02d:%02d / %02d:%02d", elapsedSeconds / 60, elapsedSeconds % 60,
                durationSeconds / 60, durationSeconds % 60);
        mView.setText(time);

        if (fraction != 0) {
            // Any nonzero animation progress is replaced by the wall-clock ratio, e.g. 65,400 /
            // 120,000 = 0.545.
            fraction = elapsedMillis / (float)mDuration;
        }

        // Rounds to the nearest pixel: a 300 px bar at 0.545 gives 163.5 + 0.5, which truncates to
        // 164.
        int v = (int)((mProgressBounds.right - mProgressBounds.left) * fraction + 0.5);
        if (mProgressValue != v) {
            // Redraws only the horizontal strip between the old and new edge instead of the whole
            // view.
            invalidate(mProgressValue, mProgressBounds.top, v, mProgressBounds.bottom);
            mProgressValue = v;
        }
    }

    /**
     * Reset the progress bar.
     */
    public final void reset() {
        mProgressValue = 0;
        invalidate(mProgressValue, mProgressBounds.top, mProgressValue, mProgressBounds.bottom);
        // Stops the animation so it cannot call setFraction again after the reset.
        clearAnimation();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mProgressBounds == null) {
            super.dispatchDraw(canvas);
            return;
        }

        // The incoming clip is kept so it can be restored after the background pass.
        canvas.getClipBounds(mClipRect);

        // Background.
        mClipRectProgress.set(mClipRect);
        // clipRect reports whether any area stays visible; the background is skipped when nothing
        // would show.
        boolean clip = canvas.clipRect(mClipRectProgress);
        if (clip) {
            mPaint.setColor(mBackColor);
            canvas.drawRoundRect(mProgressRoundRect, mRadius, mRadius, mPaint);
        }
        canvas.clipRect(mClipRect);

        // Foreground represents elapsed percentage.
        mClipRectProgress.set(mClipRect);
        // Narrowing the clip to the progress width makes the same round rect, drawn in the
        // foreground color, cover only the elapsed part.
        mClipRectProgress.right = mProgressBounds.left + mProgressValue;
        // Saving and restoring keeps the narrowed clip from cutting off the text drawn afterwards.
        canvas.save();
        clip = canvas.clipRect(mClipRectProgress);
        if (clip) {
            mPaint.setColor(mForeColor);
            canvas.drawRoundRect(mProgressRoundRect, mRadius, mRadius, mPaint);
        }
        canvas.restore();

        // Draw text for the progressbar.
        super.dispatchDraw(canvas);
    }

}
