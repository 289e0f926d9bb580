// Stand-in for com.google.android.maps.MapView, of an outside map library not served by any registry.
// No tiles are fetched or drawn: the view keeps its centre, zoom level and overlays, projects
// points with the Web Mercator projection, draws the overlays and hands taps to them.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

    static final int MIN_ZOOM = 1;

    static final int MAX_ZOOM = 21;

    static final int TILE_SIZE = 256;

    private final List<Overlay> mOverlays = new ArrayList<Overlay>();

    private final MapController mController = new MapController(this);

    private final Projection mProjection = new Projection() {
        @Override
        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) {
                out = new Point();
            }
            out.x = (int) Math.round(worldX(in) - worldX(mCenter) + getWidth() / 2.0);
            out.y = (int) Math.round(worldY(in) - worldY(mCenter) + getHeight() / 2.0);
            return out;
        }

        @Override
        public GeoPoint fromPixels(int x, int y) {
            double worldX = worldX(mCenter) + x - getWidth() / 2.0;
            double worldY = worldY(mCenter) + y - getHeight() / 2.0;
            double size = worldSize();
            double longitude = worldX / size * 360.0 - 180.0;
            double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / size))));
            return new GeoPoint((int) Math.round(latitude * 1e6), (int) Math.round(longitude * 1e6));
        }
    };

    private volatile GeoPoint mCenter = new GeoPoint(0, 0);

    private volatile int mZoom = MIN_ZOOM;

    private float mDownX;

    private float mDownY;

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    /**
     * The API key is ignored in this stub, unlike the library's MapView, which needs a valid key
     * before it loads any map tiles.
     */
    public MapView(Context context, String apiKey) {
        this(context, (AttributeSet) null);
    }

    public MapController getController() {
        return mController;
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public Projection getProjection() {
        return mProjection;
    }

    public int getZoomLevel() {
        return mZoom;
    }

    public void setBuiltInZoomControls(boolean on) {
        // This map shows no zoom controls of its own; it zooms through its controller.
    }

    void setZoom(int zoom) {
        mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        postInvalidate();
    }

    void setCenter(GeoPoint center) {
        mCenter = center;
        postInvalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
            overlay.draw(canvas, this, true);
            overlay.draw(canvas, this, false);
        }
    }

    /**
     * A tap goes to the overlays, the topmost first; a drag moves the map.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // In this stub the map moves only once, at the up event, by the whole drag. The library's
        // MapView pans the map while the finger moves.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(dx) <= slop && Math.abs(dy) <= slop) {
                    GeoPoint point = mProjection.fromPixels((int) ev.getX(), (int) ev.getY());
                    for (int i = mOverlays.size() - 1; i >= 0; i--) {
                        if (mOverlays.get(i).onTap(point, this)) {
                            break;
                        }
                    }
                } else {
                    setCenter(mProjection.fromPixels(Math.round(getWidth() / 2f - dx),
                            Math.round(getHeight() / 2f - dy)));
                }
                return true;
            default:
                return true;
        }
    }

    private double worldSize() {
        return TILE_SIZE * Math.pow(2, mZoom);
    }

    private double worldX(GeoPoint point) {
        return (point.getLongitudeE6() / 1e6 + 180.0) / 360.0 * worldSize();
    }

    private double worldY(GeoPoint point) {
        double sin = Math.sin(Math.toRadians(point.getLatitudeE6() / 1e6));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
    }
}
