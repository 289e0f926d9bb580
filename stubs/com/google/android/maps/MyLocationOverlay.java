// Stand-in for com.google.android.maps.MyLocationOverlay, of an outside map library not served by any registry.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * Follows the device's location through the LocationManager while enabled, and draws it on the
 * map.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {

    private final MapView mMapView;

    private final LocationManager mLocationManager;

    private boolean mEnabled;

    private Location mLastFix;

    public MyLocationOverlay(Context context, MapView mapView) {
        mMapView = mapView;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Asks the GPS and network providers for updates.
     *
     * @return false if neither could be asked.
     */
    public synchronized boolean enableMyLocation() {
        for (String provider : new String[] {LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER}) {
            try {
                if (mLocationManager.isProviderEnabled(provider)) {
                    mLocationManager.requestLocationUpdates(provider, 0, 0, this,
                            Looper.getMainLooper());
                    mEnabled = true;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // This provider can't be used; try the next.
            }
        }
        return mEnabled;
    }

    public synchronized void disableMyLocation() {
        mLocationManager.removeUpdates(this);
        mEnabled = false;
    }

    public synchronized boolean isMyLocationEnabled() {
        return mEnabled;
    }

    public synchronized Location getLastFix() {
        return mLastFix;
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        mLastFix = location;
        mMapView.postInvalidate();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Location fix = getLastFix();
        if (!shadow && isMyLocationEnabled() && fix != null) {
            GeoPoint point = new GeoPoint((int) (fix.getLatitude() * 1e6),
                    (int) (fix.getLongitude() * 1e6));
            drawMyLocation(canvas, mapView, fix, point, fix.getTime());
        }
    }

    /**
     * This stub draws only a solid blue dot of radius 8 pixels at the fix. The library also draws
     * a circle for the fix's accuracy around its location marker.
     */
    protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix,
            GeoPoint myLocation, long when) {
        Point pixel = mapView.getProjection().toPixels(myLocation, null);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLUE);
        canvas.drawCircle(pixel.x, pixel.y, 8, paint);
    }
}
