/*
 * Audio media with the tag "audio". Built from a Uri, it reads its type and name, checks them
 * against the restriction and then reads the playing time.
 */
package com.android.mms.model;

import android.content.Context;
import android.net.Uri;

import com.google.android.mms.MmsException;

/**
 * Sound played while its slide is shown.
 */
public class AudioModel extends MediaModel {

    public AudioModel(Context context, Uri uri, ContentRestrictionType restrictionType)
            throws MmsException {
        // The size is read from the Uri here, before initFromUri sets the type.
        this(context, null, null, uri);
        initFromUri(uri, false);
        checkContentRestriction(restrictionType);
        // Audio that cannot be read keeps a duration of 0.
        initMediaDuration();
    }

    public AudioModel(Context context, String contentType, String src, Uri uri)
            throws MmsException {
        super(context, "audio", contentType, src, uri);
    }

    public AudioModel(Context context, String contentType, String src, Uri uri, int size) {
        super(context, "audio", contentType, src, uri, size);
    }
}
