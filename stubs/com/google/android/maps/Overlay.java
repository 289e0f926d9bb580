// Stand-in for com.google.android.maps.Overlay, of an outside map library not served by any registry.
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Something drawn over a {@link MapView}, and told of taps on it.
 */
public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    public boolean onTap(GeoPoint point, MapView mapView) {
        return false;
    }
}
