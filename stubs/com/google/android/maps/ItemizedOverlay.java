// Stand-in for com.google.android.maps.ItemizedOverlay, of an outside map library not served by any registry.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay of marked items. Subclasses hand out their items through createItem and size, and
 * call populate after each change; a tap on an item's marker calls onTap with its index.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable mDefaultMarker;

    private final List<Item> mItems = new ArrayList<Item>();

    private int mLastFocusedIndex = -1;

    public ItemizedOverlay(Drawable defaultMarker) {
        mDefaultMarker = defaultMarker;
    }

    /**
     * Sets the marker's bounds so that the middle of its bottom edge sits on the point.
     */
    protected static Drawable boundCenterBottom(Drawable marker) {
        int width = marker.getIntrinsicWidth();
        int height = marker.getIntrinsicHeight();
        marker.setBounds(-width / 2, -height, width - width / 2, 0);
        return marker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        mItems.clear();
        int size = size();
        for (int i = 0; i < size; i++) {
            mItems.add(createItem(i));
        }
    }

    protected void setLastFocusedIndex(int lastFocusedIndex) {
        mLastFocusedIndex = lastFocusedIndex;
    }

    public void setFocus(Item item) {
        mLastFocusedIndex = mItems.indexOf(item);
    }

    protected boolean onTap(int index) {
        return false;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // The shadow pass draws nothing here; the Google Maps ItemizedOverlay draws each marker's
        // shadow in it.
        if (shadow) {
            return;
        }
        Point pixel = new Point();
        for (Item item : mItems) {
            Drawable marker = markerOf(item);
            if (marker == null) {
                continue;
            }
            mapView.getProjection().toPixels(item.getPoint(), pixel);
            canvas.save();
            canvas.translate(pixel.x, pixel.y);
            marker.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTap(GeoPoint point, MapView mapView) {
        Point tap = mapView.getProjection().toPixels(point, null);
        Point pixel = new Point();
        for (int i = mItems.size() - 1; i >= 0; i--) {
            Drawable marker = markerOf(mItems.get(i));
            if (marker == null) {
                continue;
            }
            mapView.getProjection().toPixels(mItems.get(i).getPoint(), pixel);
            Rect bounds = marker.getBounds();
            if (bounds.contains(tap.x - pixel.x, tap.y - pixel.y)) {
                return onTap(i);
            }
        }
        return false;
    }

    private Drawable markerOf(Item item) {
        Drawable marker = item.getMarker(0);
        return marker != null ? marker : mDefaultMarker;
    }
}
