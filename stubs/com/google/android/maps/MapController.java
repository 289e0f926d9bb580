// Stand-in for com.google.android.maps.MapController, of an outside map library not served by any registry.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Moves and zooms its {@link MapView}.
 */
public class MapController {

    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public int setZoom(int zoomLevel) {
        mMapView.setZoom(zoomLevel);
        return mMapView.getZoomLevel();
    }

    /**
     * Moves the map to the point at once: this map has nothing to animate.
     */
    public void animateTo(GeoPoint point) {
        mMapView.setCenter(point);
    }

    public void setCenter(GeoPoint point) {
        mMapView.setCenter(point);
    }

    /**
     * Zooms in one level, keeping the map point under the pixel (x, y) where it is.
     */
    public boolean zoomInFixing(int x, int y) {
        GeoPoint fixed = mMapView.getProjection().fromPixels(x, y);
        int oldZoom = mMapView.getZoomLevel();
        mMapView.setZoom(oldZoom + 1);
        if (mMapView.getZoomLevel() == oldZoom) {
            return false;
        }
        Point moved = mMapView.getProjection().toPixels(fixed, null);
        mMapView.setCenter(mMapView.getProjection().fromPixels(
                mMapView.getWidth() / 2 + moved.x - x, mMapView.getHeight() / 2 + moved.y - y));
        return true;
    }

    /**
     * Sets the highest zoom level at which the spans, in microdegrees, fit into the view.
     */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        int width = mMapView.getWidth();
        int height = mMapView.getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        int zoom = MapView.MAX_ZOOM;
        while (zoom > MapView.MIN_ZOOM) {
            double worldPixels = MapView.TILE_SIZE * Math.pow(2, zoom);
            double spanX = worldPixels * lonSpanE6 / 360e6;
            double spanY = worldPixels * latSpanE6 / 180e6;
            if (spanX <= width && spanY <= height) {
                break;
            }
            zoom--;
        }
        mMapView.setZoom(zoom);
    }
}
