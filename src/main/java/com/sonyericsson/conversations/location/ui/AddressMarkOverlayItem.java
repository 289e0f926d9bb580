/*
 * An overlay item at a GeoPoint that also carries a location name, address, URL and selection flag
 * for AddressMarkOverlay.
 */
package com.sonyericsson.conversations.location.ui;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class AddressMarkOverlayItem extends OverlayItem {

    private String mLocationName;
    private String mLocationAddress;
    private String mLocationUrl;
    private boolean mIsSelected;

    /**
     * The name and address here become the base item's title and snippet only; the location fields
     * below stay null until their setters are called.
     */
    public AddressMarkOverlayItem(GeoPoint point, String name, String address) {
        super(point, name, address);
    }

    public String getLocationName() {
        return mLocationName;
    }

    public void setLocationName(String mLocationName) {
        this.mLocationName = mLocationName;
    }

    public String getLocationAddress() {
        return mLocationAddress;
    }

    public void setLocationAddress(String mLocationAddress) {
        this.mLocationAddress = mLocationAddress;
    }

    public String getLocationUrl() {
        return mLocationUrl;
    }

    public void setLocationUrl(String locationUrl) {
        this.mLocationUrl = locationUrl;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setSelected(boolean isSelected) {
        this.mIsSelected = isSelected;
    }
}
