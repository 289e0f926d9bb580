package com.android.mms.model;

/**
 * A rectangle of the slideshow layout that media is shown in; its id names it in the SMIL layout.
 */
public class RegionModel {
    private final String mRegionId;
    private final int mLeft;
    private int mTop;
    private final int mWidth;
    private final int mHeight;

    public RegionModel(String regionId, int left, int top, int width, int height) {
        mRegionId = regionId;
        mLeft = left;
        mTop = top;
        mWidth = width;
        mHeight = height;
    }

    public String getRegionId() {
        return mRegionId;
    }

    public int getLeft() {
        return mLeft;
    }

    public int getTop() {
        return mTop;
    }

    /**
     * The top is the only field that can change after construction, and only from this package;
     * left, width and height stay as built.
     */
    void setTop(int top) {
        mTop = top;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
