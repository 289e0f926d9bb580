/*
 * Draws the device's current location as a custom bitmap marker and tells a listener about
 * location fixes that land near the map's edge. Nothing is drawn until the first onLocationChanged
 * sets mIsLocationChanged. The map view size is captured on the first draw and later used by the
 * edge test. mCurrentPoint holds the pixel position from the latest draw, so it is shared between
 * drawing and the edge check.
 */
package com.sonyericsson.conversations.location.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.sonyericsson.conversations.R;

public class CurrentLocationOverlay extends MyLocationOverlay {

    private static final String TAG = "LocationSharing";
    /**
     * Width in pixels of the border band that counts as near the edge; for a 480-pixel-wide map, x
     * at or below 50 or at or above 430 is inside it.
     */
    private static final int PADDING_ACTIVE_ZOOM = 50;
    private Point mCurrentPoint = new Point();
    private Bitmap mMarker;
    private int mHeight;
    private int mWidth;
    private boolean mIsLocationChanged = false;

    public interface CurrentLocationOverlayListener {
        public void onCurrentLocationChanged(final Location location);
    }

    public CurrentLocationOverlay(Context context, MapView mapView) {
        super(context, mapView);
        mMarker = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.conv_location_marker_selected);
    }

    @Override
    protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix,
            GeoPoint myLocation, long when) {
        if (mIsLocationChanged) {
            Log.d(TAG, "drawMyLocation");
            // The view size is read once, on the first draw after a fix, and not updated if the
            // map is resized later.
            if (mHeight == 0) {
                mHeight = mapView.getHeight();
                mWidth = mapView.getWidth();
            }
            mapView.getProjection().toPixels(myLocation, mCurrentPoint);
            // The offsets put the bottom centre of the bitmap on the location point.
            canvas.drawBitmap(mMarker, mCurrentPoint.x - (mMarker.getWidth() / 2),
                    mCurrentPoint.y - mMarker.getHeight(), null);
        }
    }

    @Override
    public void onLocationChanged(final Location location) {
        Log.d(TAG, "onLocationChanged");
        // The test uses the position from the previous draw, not the new fix. Before any draw,
        // mCurrentPoint is (0,0) and mWidth is 0, so the check passes and the listener is
        // notified.
        if (inZoomActiveArea(mCurrentPoint)) {
            notifyCurrentLocationChanged(location);
        }
        mIsLocationChanged = true;
        super.onLocationChanged(location);
    }

    private boolean inZoomActiveArea(Point currentPoint) {
        return (currentPoint.x <= PADDING_ACTIVE_ZOOM 
                || currentPoint.x >= (mWidth - PADDING_ACTIVE_ZOOM)
                || currentPoint.y <= PADDING_ACTIVE_ZOOM 
                || currentPoint.y >= (mHeight - PADDING_ACTIVE_ZOOM));
    }

    private CurrentLocationOverlayListener mCurrentLocationOverlayListener;

    public void setCurrentLocationOverlayListener(CurrentLocationOverlayListener listener) {
        mCurrentLocationOverlayListener = listener;
    }

    public void notifyCurrentLocationChanged(final Location location) {
        if (mCurrentLocationOverlayListener != null) {
            mCurrentLocationOverlayListener.onCurrentLocationChanged(location);
        }
    }
}
