/*
 * Adds a layout region to media, held in one mutable field that either constructor or setRegion
 * sets. The first constructor passes no size to the superclass and may throw MmsException. The
 * second passes the size the caller gives.
 */
package com.android.mms.model;

import android.content.Context;
import android.net.Uri;

import com.google.android.mms.MmsException;

/**
 * Media shown in a region of the slideshow layout: text, image and video.
 */
public abstract class RegionMediaModel extends MediaModel {
    private RegionModel mRegion;

    protected RegionMediaModel(Context context, String tag, String contentType, String src,
            Uri uri, RegionModel region) throws MmsException {
        super(context, tag, contentType, src, uri);
        mRegion = region;
    }

    protected RegionMediaModel(Context context, String tag, String contentType, String src,
            Uri uri, int size, RegionModel region) {
        super(context, tag, contentType, src, uri, size);
        mRegion = region;
    }

    public RegionModel getRegion() {
        return mRegion;
    }

    public void setRegion(RegionModel region) {
        mRegion = region;
    }
}
