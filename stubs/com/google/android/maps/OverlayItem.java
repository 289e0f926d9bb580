// Stand-in for com.google.android.maps.OverlayItem, of an outside map library not served by any registry.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * One marked point of an {@link ItemizedOverlay}.
 */
public class OverlayItem {

    private final GeoPoint mPoint;

    private final String mTitle;

    private final String mSnippet;

    private Drawable mMarker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
        mTitle = title;
        mSnippet = snippet;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    public void setMarker(Drawable marker) {
        mMarker = marker;
    }

    /**
     * @return the item's own marker, or null when the overlay's default marker is used.
     */
    public Drawable getMarker(int stateBitset) {
        // stateBitset is ignored here; the library applies it.
        return mMarker;
    }
}
