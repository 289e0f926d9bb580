package com.sonyericsson.conversations.ui;

/**
 * Plain holder for one attachment menu entry; fields are package-visible so the adapter reads them
 * directly.
 */
public final class AttachmentItem {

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
