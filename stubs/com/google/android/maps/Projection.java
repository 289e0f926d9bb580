// Stand-in for com.google.android.maps.Projection, of an outside map library not served by any registry.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Turns points on the map into pixels of the map view and back.
 */
public interface Projection {

    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);
}
