/*
 * A ListView that can be shown as greyed out and made untouchable while disabled.
 * setEnabled(false) captures the children into a bitmap and builds a colour-filter paint. draw()
 * then paints that dimmed bitmap and sends live drawing into the bitmap instead of the screen, or
 * falls back to a flat overlay when there is no bitmap. A private scroll listener tracks the
 * scroll state so touches are intercepted while disabled or scrolling; the caller's scroll
 * listener is stored and receives forwarded events.
 */
package com.sonyericsson.conversations.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class DisablableListView extends ListView {

    private static final String TAG = "DisablableListView";

    /**
     * Painted over the whole list after super.draw when disabled without a snapshot bitmap; its
     * top byte is the alpha, so the list still shows through.
     */
    private static final int GREYOUT_COLOR = 0x7F1E1E1E;

    // This bitmap is used to create a "greyout click protected" version of the current screen

    private Bitmap mSnapshotBitmap = null;

    private Canvas mSnapshotCanvas = null;

    private Canvas mEnabledCanvas = null;

    private Paint mTransformationPaint = null;

    private OnDisabledTouchListener mDisabledTouchListener = null;

    /**
     * Set once the list is disabled with a non-zero size and never cleared afterwards; until then
     * draw() takes the plain path.
     */
    private boolean mListHasSize = false;

    /**
     * A matrix for dimming (decrease each channel value) and reducing the
     * opacity (decrease the alpha channel).
     */
    private float[] mTransformationMatrix = {
            0.3f, 0.3f, 0.30f, 0.0f, 0.0f, //
            0.3f, 0.3f, 0.30f, 0.0f, 0.0f, //
            0.3f, 0.3f, 0.30f, 0.0f, 0.0f, //
            0.0f, 0.0f, 0.0f, 0.45f, 0.0f //
    };

    /**
     * Written by the internal scroll listener and by onTouchEvent; onInterceptTouchEvent reads it
     * to swallow touches during a scroll.
     */
    private int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    private OnScrollListener mExternalOnScrollListener = null;

    public interface OnDisabledTouchListener {
        public boolean onDisabledTouch(View v);
    }

    public DisablableListView(Context context) {
        super(context);

        setupScrollListener();
    }

    public DisablableListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupScrollListener();
    }

    public DisablableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setupScrollListener();
    }

    public void setOnDisabledTouchListener(OnDisabledTouchListener l) {
        mDisabledTouchListener = l;
    }

    /**
     * Result of a touch while disabled: whatever the registered listener returns, or false when
     * none is set.
     */
    private boolean invokeDisabledTouchListener() {
        if (mDisabledTouchListener != null) {
            return mDisabledTouchListener.onDisabledTouch(this);
        }

        return false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The snapshot is only taken on the transition to disabled; enabling just passes through
        // to super, and draw() releases the bitmap later.
        if (enabled == false) {
            final int w = getWidth();
            final int h = getHeight();

            // Zero-sized lists (for example before layout) get no snapshot and leave mListHasSize
            // unchanged, so draw() keeps the normal path.
            if (h > 0 && w > 0) {
                mListHasSize = true;

                // Possibility for OutOfMemoryError here
                try {
                    mSnapshotBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
                    mSnapshotCanvas = new Canvas(mSnapshotBitmap);

                    // Draw directly into the bitmap canvas
                    dispatchDraw(mSnapshotCanvas);
                } catch (OutOfMemoryError oom) {
                }

                mTransformationPaint = new Paint();
                mTransformationPaint.setColorFilter(new ColorMatrixColorFilter(
                        mTransformationMatrix));
            }
        }

        super.setEnabled(enabled);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Catch the motion event here if we are disabled or currently scrolling
        if (!super.isEnabled() || mScrollState != OnScrollListener.SCROLL_STATE_IDLE) {
            return true;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The scroll state is tracked here as well, so a drag flags TOUCH_SCROLL and the external
        // listener sees the change even while disabled. An UP only resets it if it was
        // TOUCH_SCROLL.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (mScrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                mScrollState = OnScrollListener.SCROLL_STATE_IDLE;

                if (mExternalOnScrollListener != null) {
                    mExternalOnScrollListener.onScrollStateChanged(this, mScrollState);
                }
            }
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            mScrollState = OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;

            if (mExternalOnScrollListener != null) {
                mExternalOnScrollListener.onScrollStateChanged(this, mScrollState);
            }
        }

        if (super.isEnabled()) {
            return super.onTouchEvent(ev);
        }

        return invokeDisabledTouchListener();
    }

    @Override
    public void draw(Canvas canvas) {
        boolean doFakeGreyout = false;

        if (mListHasSize) {
            if (super.isEnabled()) {
                // First draw after re-enabling: renders into the canvas saved by the last disabled
                // draw, then recycles the snapshot so it is not reused.
                if (mEnabledCanvas != null) {
                    canvas = mEnabledCanvas;

                    mEnabledCanvas = null;

                    if (mSnapshotBitmap != null) {
                        mSnapshotBitmap.recycle();
                        mSnapshotBitmap = null;
                        mSnapshotCanvas = null;
                    }
                }
            } else {
                // The real canvas is remembered, the dimmed snapshot is painted on it, and
                // super.draw is redirected into the snapshot canvas, so live changes update the
                // bitmap and not the screen.
                mEnabledCanvas = canvas;

                if (mSnapshotBitmap != null) {
                    // Draw the snapshot version of the list
                    canvas.drawBitmap(mSnapshotBitmap, 0, 0, mTransformationPaint);

                    canvas = mSnapshotCanvas;
                } else {
                    // No bitmap, for example after an OutOfMemoryError: draw normally and cover it
                    // with GREYOUT_COLOR.
                    doFakeGreyout = true;
                }
            }
        }

        super.draw(canvas);

        if (doFakeGreyout) {
            canvas.drawColor(GREYOUT_COLOR);
        }
    }

    private void setupScrollListener() {
        // Goes through super because this class's setOnScrollListener only stores the caller's
        // listener; this internal one must stay installed to keep mScrollState current.
        super.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                if (mExternalOnScrollListener != null) {
                    mExternalOnScrollListener.onScroll(
                            view,
                            firstVisibleItem,
                            visibleItemCount,
                            totalItemCount);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mScrollState = scrollState;

                if (mExternalOnScrollListener != null) {
                    mExternalOnScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

        });
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        mExternalOnScrollListener = l;
    }

}
