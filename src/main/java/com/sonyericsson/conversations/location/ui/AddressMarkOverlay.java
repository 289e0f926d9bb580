/*
 * Shows address markers on a Google map; the selected item is drawn with a selected marker and
 * every other item with an unselected one. Items are added through addOverlay, and each change to
 * the list resets the last focused index and calls populate, so the base class reads them again
 * through size and createItem. A tap goes to setSelectedItem, which updates markers and focus and
 * passes the tapped item's name, address and URL to the listener.
 */
package com.sonyericsson.conversations.location.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.sonyericsson.conversations.R;

import java.util.ArrayList;

public class AddressMarkOverlay extends ItemizedOverlay<AddressMarkOverlayItem> {
    private ArrayList<AddressMarkOverlayItem> mOverlayItemList = new ArrayList<AddressMarkOverlayItem>();
    private Context mContext;

    public AddressMarkOverlay(Drawable defaultMarker) {
        super(boundCenterBottom(defaultMarker));
    }

    /**
     * setSelectedItem loads drawables through mContext, so overlays that will be tapped or
     * selected must be built with this constructor.
     */
    public AddressMarkOverlay(Drawable marker, Context context) {
        this(marker);
        mContext = context;
    }

    @Override
    protected AddressMarkOverlayItem createItem(int i) {
        return mOverlayItemList.get(i);
    }

    @Override
    public int size() {
        return mOverlayItemList.size();
    }

    /**
     * populate must follow every list change, or the base class keeps drawing the old item count.
     * Clearing the last focused index prevents a stale index from pointing past the new list.
     */
    public void addOverlay(AddressMarkOverlayItem overlayItem) {
        mOverlayItemList.add(overlayItem);
        setLastFocusedIndex(-1);
        populate();
    }

    private OverlayListener mOverlayListener = null;

    public void setOverlayListener(OverlayListener listener) {
        mOverlayListener = listener;
    }

    public void notifyOverlayTapped(String name, String addr, String url) {
        if (mOverlayListener != null) {
            mOverlayListener.onAddressSelected(name, addr, url);
        }
    }

    /**
     * The marker of every item is reloaded on each call. An index outside the list leaves all
     * items unselected and notifies nobody.
     */
    public void setSelectedItem(int index, boolean notifyOverlayTapListener) {
            for (int i = 0; i < mOverlayItemList.size(); i++) {
                AddressMarkOverlayItem overlayItem = mOverlayItemList.get(i);
                if (i == index) {
                    overlayItem.setSelected(true);
                    overlayItem.setMarker(AddressMarkOverlay
                            .boundCenterBottom(mContext.getResources().getDrawable(R.drawable.conv_location_marker_selected)));
                    setFocus(overlayItem);
                    if (notifyOverlayTapListener) {
                        notifyOverlayTapped(overlayItem.getLocationName(),
                                overlayItem.getLocationAddress(), overlayItem.getLocationUrl());
                    }
                } else {
                    overlayItem.setSelected(false);
                    overlayItem.setMarker(AddressMarkOverlay
                            .boundCenterBottom(mContext.getResources().getDrawable(R.drawable.conv_location_marker_unselected)));
                }
            }
    }
    
    public void removeAllOverlayItem() {
        mOverlayItemList.clear();
        setLastFocusedIndex(-1);
        populate();
    }

    /**
     * When several items are marked selected, the last one found is kept. When none is selected,
     * the list is left as it is.
     */
    public void removeAllUnSelectedOverlayItem() {
        AddressMarkOverlayItem tmp = null;
        int size = mOverlayItemList.size();
        for (int i = 0; i < size; i++) {
            AddressMarkOverlayItem t = mOverlayItemList.get(i);
            if (t.isSelected()) {
                tmp = t;
            }
        }
        if (tmp != null) {
            mOverlayItemList.clear();
            // addOverlay repopulates, which makes the base class drop the cleared items.
            addOverlay(tmp);
        }
    }

    /**
     * Returning true consumes the tap, so it does not also reach overlays beneath.
     */
    @Override
    protected boolean onTap(int index) {
        setSelectedItem(index, true);
        return true;
    }
    
    public interface OverlayListener {
        public void onAddressSelected(String name, String addr, String url);
    }
}
