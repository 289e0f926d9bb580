package com.sonyericsson.conversations.ui;

/**
 * Plain holder for one attachment menu entry; fields are package-visible so the adapter reads them
 * directly.
 */
public final class AttachmentItem {

    // Item ids, also the request codes of the pickers they start; 0 is none of them
    public static final int TYPE_CAPTURE_PICTURE = 1;
    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_AUDIO = 3;
    public static final int TYPE_SKETCH = 4;
    public static final int TYPE_CALENDAR = 5;
    public static final int TYPE_CONTACT = 6;
    public static final int TYPE_FILE = 7;
    public static final int TYPE_VIDEO = 8;
    public static final int TYPE_CAPTURE_VIDEO = 9;

    // Id for the view and list item of this menu item
    int mId;

    // Resource id for menu item text
    int mResId;

    // Resource id for menu item icon
    int mResIcon;

    /**
     * @param id Item Id
     * @param resId Resource ID for menu item text
     * @param resIcon Resource ID for menu item icon
     */
    public AttachmentItem(int id, int resId, int resIcon) {
        mId = id;
        mResId = resId;
        mResIcon = resIcon;
    }
}
