package com.android.mms.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.android.mms.MmsException;

import java.io.IOException;
import java.io.InputStream;

/**
 * A picture shown in the image region of its slide. A location image is a map picture of a
 * shared position.
 */
public class ImageModel extends RegionMediaModel {
    private boolean mIsLocation;
    private int mMaxWidth;
    private int mMaxHeight;

    /**
     * @param isLocation true for the map picture of a shared location
     * @param maxWidth the widest the picture is decoded for showing, 0 for no limit
     * @param maxHeight the highest the picture is decoded for showing, 0 for no limit
     */
    public ImageModel(Context context, Uri uri, RegionModel region, boolean isLocation,
            ContentRestrictionType restrictionType, int maxWidth, int maxHeight)
            throws MmsException {
        this(context, null, null, uri, region);
        initFromUri(uri, false);
        // Checked after initFromUri, which sets the type the check uses.
        checkContentRestriction(restrictionType);
        mIsLocation = isLocation;
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
    }

    public ImageModel(Context context, Uri uri, RegionModel region,
            ContentRestrictionType restrictionType, int maxWidth, int maxHeight)
            throws MmsException {
        this(context, uri, region, false, restrictionType, maxWidth, maxHeight);
    }

    public ImageModel(Context context, String contentType, String src, Uri uri,
            RegionModel region) throws MmsException {
        super(context, "img", contentType, src, uri, region);
    }

    public ImageModel(Context context, String contentType, String src, Uri uri, int size) {
        super(context, "img", contentType, src, uri, size, null);
    }

    public boolean isLocation() {
        return mIsLocation;
    }

    /**
     * GIF pictures are never scaled down, which would lose their animation.
     */
    public boolean isResizeable() {
        // A null content type counts as resizeable.
        return !"image/gif".equalsIgnoreCase(mContentType);
    }

    /**
     * @return the picture within the platform's thumbnail size, null if it cannot be decoded
     */
    public Bitmap createThumbnail() {
        Resources resources = mContext.getResources();
        return decode(resources.getDimensionPixelSize(android.R.dimen.thumbnail_width),
                resources.getDimensionPixelSize(android.R.dimen.thumbnail_height));
    }

    /**
     * @return the picture within the size given at creation, else within its region, null if it
     *         cannot be decoded
     */
    public Bitmap getBitmap() {
        // The region size is used only when neither limit was given. With no region, both zero
        // limits mean no scaling.
        if (mMaxWidth == 0 && mMaxHeight == 0 && getRegion() != null) {
            return decode(getRegion().getWidth(), getRegion().getHeight());
        }
        return decode(mMaxWidth, mMaxHeight);
    }

    /**
     * @param sizeLimit the longest side the decoded picture may have
     * @return the picture for a pile item, null if it cannot be decoded
     */
    public Bitmap getBitmapForPileView(int sizeLimit) {
        // A square limit, so the longer side decides the scale.
        return decode(sizeLimit, sizeLimit);
    }

    private Bitmap decode(int maxWidth, int maxHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the picture size and allocates no pixels.
            options.inJustDecodeBounds = true;
            try (InputStream input = mContext.getContentResolver().openInputStream(mUri)) {
                BitmapFactory.decodeStream(input, null, options);
            }
            int sampleSize = 1;
            // Halves until the picture fits: 4000x3000 within 1080x1920 needs 2, then 4, giving
            // 1000x750. A limit of 0 does not constrain that side.
            while ((maxWidth > 0 && options.outWidth / sampleSize > maxWidth)
                    || (maxHeight > 0 && options.outHeight / sampleSize > maxHeight)) {
                sampleSize *= 2;
            }
            // Fresh options, since the first set only reads bounds. A second stream is opened
            // because the first was consumed.
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            try (InputStream input = mContext.getContentResolver().openInputStream(mUri)) {
                return BitmapFactory.decodeStream(input, null, options);
            }
        } catch (IOException e) {
            return null;
        }
    }
}
