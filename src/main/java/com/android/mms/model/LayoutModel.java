package com.android.mms.model;

import com.android.mms.layout.LayoutManager;

/**
 * The layout of a slideshow: the root area split into an image region and a text region, the text
 * either below or above the image.
 */
public class LayoutModel {
    public static final int LAYOUT_BOTTOM_TEXT = 0;
    public static final int LAYOUT_TOP_TEXT = 1;

    public static final String IMAGE_REGION_ID = "Image";
    public static final String TEXT_REGION_ID = "Text";

    private final int mLayoutWidth;
    private final int mLayoutHeight;
    private final RegionModel mImageRegion;
    private final RegionModel mTextRegion;

    /**
     * The default layout over the screen size: image in the upper half, text in the lower half.
     */
    public LayoutModel() {
        this(LayoutManager.LayoutManagerHolder.INSTANCE.getLayoutWidth(),
                LayoutManager.LayoutManagerHolder.INSTANCE.getLayoutHeight());
    }

    private LayoutModel(int width, int height) {
        // On an odd height the text gets the extra pixel: for 1001, the image is 500 high and the
        // text 501 high at top 500.
        this(width, height, new RegionModel(IMAGE_REGION_ID, 0, 0, width, height / 2),
                new RegionModel(TEXT_REGION_ID, 0, height / 2, width, height - height / 2));
    }

    public LayoutModel(int width, int height, RegionModel imageRegion, RegionModel textRegion) {
        mLayoutWidth = width;
        mLayoutHeight = height;
        mImageRegion = imageRegion;
        mTextRegion = textRegion;
    }

    public int getLayoutWidth() {
        return mLayoutWidth;
    }

    public int getLayoutHeight() {
        return mLayoutHeight;
    }

    public RegionModel getImageRegion() {
        return mImageRegion;
    }

    public RegionModel getTextRegion() {
        return mTextRegion;
    }

    public int getLayoutType() {
        // Derived from region positions rather than stored, so it follows any setTop call.
        return mTextRegion.getTop() < mImageRegion.getTop() ? LAYOUT_TOP_TEXT : LAYOUT_BOTTOM_TEXT;
    }

    /**
     * Puts the text region above or below the image region.
     *
     * @param layoutType LAYOUT_TOP_TEXT or LAYOUT_BOTTOM_TEXT
     */
    public void changeTo(int layoutType) {
        // Any value other than LAYOUT_TOP_TEXT is treated as bottom text. Asking for the current
        // layout does nothing.
        if (layoutType != getLayoutType()) {
            RegionModel upper = layoutType == LAYOUT_TOP_TEXT ? mTextRegion : mImageRegion;
            RegionModel lower = layoutType == LAYOUT_TOP_TEXT ? mImageRegion : mTextRegion;
            // Only tops change, with sizes kept. With a 1920 layout, top text puts the text at 0
            // and the image at 960.
            upper.setTop(0);
            lower.setTop(upper.getHeight());
        }
    }
}
