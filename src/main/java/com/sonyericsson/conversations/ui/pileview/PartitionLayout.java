/*
 * Lays out children by repeatedly halving the free area. Splits alternate between vertical and
 * horizontal cuts, and the last child fills what is left. Each child is measured and placed in
 * onLayout, with its margins taken out of its cell.
 */
package com.sonyericsson.conversations.ui.pileview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Used to partition the sizes of children evenly
 */
public class PartitionLayout extends ViewGroup {

    public PartitionLayout(Context context) {
        super(context);
    }

    public PartitionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PartitionLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Every child must carry MarginLayoutParams because onLayout casts each child's params to that
     * type. These three overrides supply that type for defaults, for converted params and for XML
     * inflation.
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();

        int curLeft = getPaddingLeft();
        int curTop = getPaddingTop();

        // These are the right and bottom edges inside the padding, not sizes, so subtracting
        // curLeft or curTop gives the space still free.
        final int width = getMeasuredWidth() - getPaddingRight();
        final int height = getMeasuredHeight() - getPaddingBottom();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Worked example with three children in a 400x300 view and no padding: child 0 gets
            // 200x300 at (0,0), child 1 gets 200x150 at (200,0), and child 2, being last, gets
            // 200x150 at (200,150).
            int curWidth = width - curLeft;
            int curHeight = height - curTop;

            int next_left = curLeft;
            int next_top = curTop;

            // Every child but the last takes half of the remaining space,
            // alternating between a horizontal and a vertical split.
            if (i < count - 1) {
                // The index counts GONE children too, so a skipped child still shifts which split
                // direction and which "last" case the later children get.
                if (i % 2 == 0) {
                    curWidth /= 2;
                    next_left = curLeft + curWidth;
                } else {
                    curHeight /= 2;
                    next_top = curTop + curHeight;
                }
            }
            // The cast relies on the MarginLayoutParams created by the overrides above.
            final MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            final int childWidth = curWidth - margins.leftMargin - margins.rightMargin;
            final int childHeight = curHeight - margins.topMargin - margins.bottomMargin;
            final int childLeft = curLeft + margins.leftMargin;
            final int childTop = curTop + margins.topMargin;

            // Children are measured here with EXACTLY specs so that their measured size equals the
            // cell minus margins, and layout uses that measured size.
            child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
            child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(),
                    childTop + child.getMeasuredHeight());

            // Move the origin into the half that was not given away, so the next child splits only
            // the remaining area.
            curLeft = next_left;
            curTop = next_top;
        }
    }

}
