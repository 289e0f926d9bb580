package com.sonyericsson.conversations.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.sonyericsson.conversations.ui.SafeListView;

/**
 * A list view that scrolls to it's bottom if something is added outside of the view.
 */
public class KeepBottomMessageListView extends SafeListView {

    private boolean mKeepLastItemAtBottom = true;
    private boolean mSearchMode;

    /**
     * @param context See {@link SafeListView#SafeListView(android.content.Context,
     *      android.util.AttributeSet)}
     * @param attrs See {@link SafeListView#SafeListView(android.content.Context,
     *      android.util.AttributeSet)}
     */
    public KeepBottomMessageListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Any user touch stops the bottom anchoring until the last child is visible again.
            mKeepLastItemAtBottom = false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Search mode leaves the list where the user placed it.
        if (mSearchMode) {
            return;
        }
        final int count = getChildCount();
        // Calculate boolean lastChildVisible.
        boolean lastChildVisible = false;
        if (count > 0) {
            final int lastChildBottom = getChildAt(getChildCount() - 1).getBottom();
            // The child bottom is in list coordinates, so it is compared with the list's height.
            if (lastChildBottom <= getHeight()) {
                lastChildVisible = true;
            }
        }

        if (lastChildVisible) {
            mKeepLastItemAtBottom = true;
        } else {
            if (mKeepLastItemAtBottom) {
                final int childCount = getChildCount();
                if (childCount == 0) {
                    return;
                }
                // Reposition the list so the last item is anchored at the
                // bottom.
                int translation = getHeight() - getChildAt(childCount - 1).getBottom();
                for (int i = 0; i < getChildCount(); i++) {
                    getChildAt(i).offsetTopAndBottom(translation);
                }
            }
        }
    }

    /**
     * Sets the search mode.
     * @param active Search mode
     */
    public void setSearchMode(boolean active) {
        mSearchMode = active;
    }
}
