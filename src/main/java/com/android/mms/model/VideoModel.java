package com.android.mms.model;

import android.content.Context;
import android.net.Uri;

import com.google.android.mms.MmsException;

/**
 * A video shown in the image region of its slide.
 */
public class VideoModel extends RegionMediaModel {

    /**
     * @param typeFromFileExtension take the content type from the file name's extension
     */
    public VideoModel(Context context, Uri uri, RegionModel region,
            ContentRestrictionType restrictionType, boolean typeFromFileExtension)
            throws MmsException {
        // The media is read from the Uri before its content is checked against the restriction,
        // and only then is its duration read; any step can throw MmsException, and then no object
        // is made.
        this(context, null, null, uri, region);
        initFromUri(uri, typeFromFileExtension);
        checkContentRestriction(restrictionType);
        initMediaDuration();
    }

    public VideoModel(Context context, String contentType, String src, Uri uri,
            RegionModel region) throws MmsException {
        super(context, "video", contentType, src, uri, region);
    }

    public VideoModel(Context context, String contentType, String src, Uri uri,
            RegionModel region, int size) {
        super(context, "video", contentType, src, uri, size, region);
    }
}
