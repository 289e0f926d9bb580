/*
 * A MapView that adds double-tap zoom in normal mode and lets the user draw freehand strokes over
 * the map in the edit modes. Touch points are turned into geographic coordinates and stored, so
 * strokes stay fixed to places as the map pans or zooms. draw projects them back to pixels and
 * joins consecutive points. Shared GAP_POINT entries split the list into separate strokes. setMode
 * without keepPreDraw, and eraseManualDraw, clear the stored points.
 */
package com.sonyericsson.conversations.location.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

public class DrawableMapView extends MapView {
    public static final int MODE_NORMAL = 0;
    public static final int MODE_EDIT = 1;
    public static final int MODE_EDIT_PREVIOUS = MODE_EDIT + 1;

    /**
     * Each Point holds latitude in micro-degrees in x and longitude in micro-degrees in y, not
     * screen pixels.
     */
    private List<Point> mPoints = new ArrayList<Point>();
    private Paint mPaint = new Paint();
    /**
     * Largest gap in milliseconds between two touch-downs that counts as a double tap.
     */
    public final static int DOUBLE_TAP_INTERVAL = 250;
    private static final int INVALID_POINT = Integer.MAX_VALUE;
    // Marks a break between two separately drawn strokes.
    private static final Point GAP_POINT = new Point(INVALID_POINT, INVALID_POINT);
    private long mLastTouchTime = -1;
    private int mMode;
    private boolean mIsDrawable = false;

    public DrawableMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DrawableMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public DrawableMapView(Context context, String apiKey) {
        super(context, apiKey);
        init();
    }

    private void init() {
        mMode = MODE_NORMAL;
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.RED);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(5);
    }

    public void setColor(int color) {
        this.mPaint.setColor(color);
    }

    public void setLine(float width) {
        this.mPaint.setStrokeWidth(width);
    }

    /**
     * Passing keepPreDraw true keeps the existing strokes across the mode change; false erases
     * them and redraws.
     */
    public void setMode(int mode, boolean keepPreDraw) {
        this.mMode = mode;
        if (!keepPreDraw) {
            this.mPoints.clear();
            invalidate();
        }
    }

    public void eraseManualDraw() {
        this.mPoints.clear();
        invalidate();
    }

    public int getMode() {
        return mMode;
    }
    
    public void setDrawable(boolean isDrawable) {
        this.mIsDrawable = isDrawable;
    }

    /**
     * In the edit modes every event is consumed and never reaches the superclass, so the map does
     * not pan while the user draws, even when drawing is disabled.
     */
    public boolean onTouchEvent(android.view.MotionEvent ev) {
        boolean returnValue = true;

        if (mMode != MODE_EDIT && mMode != MODE_EDIT_PREVIOUS) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                long thisTime = System.currentTimeMillis();
                // Touch-downs at 1000 and 1200 ms are 200 apart, so the map zooms in around the
                // second one. Resetting to -1 means a third tap compares against -1, so it only
                // starts a new pair.
                if (thisTime - mLastTouchTime < DOUBLE_TAP_INTERVAL) {
                    getController().zoomInFixing((int)ev.getX(), (int)ev.getY());
                    mLastTouchTime = -1;
                } else {
                    mLastTouchTime = thisTime;
                }
            }
            returnValue = super.onTouchEvent(ev);
        } else {
            if (mIsDrawable) {
                int eventaction = ev.getAction();
                // Each touch-down starts a new stroke by inserting the gap marker; move and up
                // events then add points to it.
                if (eventaction == MotionEvent.ACTION_DOWN)
                    this.mPoints.add(GAP_POINT);
                int X = (int) ev.getX();
                int Y = (int) ev.getY();
                GeoPoint pt = this.getProjection().fromPixels(X, Y);
                this.mPoints.add(new Point(pt.getLatitudeE6(), pt.getLongitudeE6()));
                this.invalidate();
            }
        }

        return returnValue;
    };

    public void draw(android.graphics.Canvas canvas) {
        super.draw(canvas);
        if (mMode == MODE_EDIT || mMode == MODE_EDIT_PREVIOUS) {
            // Starts at 1 to pair each point with the one before it; any pair touching a gap
            // marker is skipped, so strokes are not joined.
            for (int i = 1; i < mPoints.size(); i++) {
                Point p1 = mPoints.get(i - 1);
                Point p2 = mPoints.get(i);
                // Compared by identity, which works because only the single shared GAP_POINT
                // instance is ever inserted as a marker.
                if (p1 != GAP_POINT && p2 != GAP_POINT) {
                    Point a = new Point();
                    Point b = new Point();

                    this.getProjection().toPixels(new GeoPoint(p1.x, p1.y), a);
                    this.getProjection().toPixels(new GeoPoint(p2.x, p2.y), b);

                    canvas.drawLine(a.x, a.y, b.x, b.y, this.mPaint);
                }
            }
        }
    }
}
