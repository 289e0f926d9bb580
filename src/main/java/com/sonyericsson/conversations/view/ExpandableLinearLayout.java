package com.sonyericsson.conversations.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Property;
import android.widget.LinearLayout;

/**
 * LinearLayout which can modify it's measured height by applying relative height.
 */
public class ExpandableLinearLayout extends LinearLayout {

    /**
     * Property relative height.
     */
    public static final Property<ExpandableLinearLayout, Float> RELATIVE_HEIGHT
            = Property.of(ExpandableLinearLayout.class, Float.class, "relativeHeight");

    private float mRelativeHeight = 1.0f;

    /**
     * @param context See {@link android.widget.LinearLayout#LinearLayout(android.content.Context)}
     */
    public ExpandableLinearLayout(Context context) {
        super(context);
    }

    /**
     * @param context See {@link android.widget.LinearLayout#LinearLayout(
     *          android.content.Context, android.util.AttributeSet)}
     * @param attrs See {@link android.widget.LinearLayout#LinearLayout(
     *          android.content.Context, android.util.AttributeSet)}
     */
    public ExpandableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Scales the normal measured height, e.g. 400 px at 0.25 becomes 100 px; the width is
        // unchanged.
        int height = (int) (getMeasuredHeight() * mRelativeHeight);
        setMeasuredDimension(getMeasuredWidth(), height);
    }

    /**
     * Sets the relative height of this layout.
     * @param relativeHeight the relative height.
     */
    public void setRelativeHeight(float relativeHeight) {
        mRelativeHeight = relativeHeight;
        // A new layout pass is needed because onMeasure applies the factor.
        requestLayout();
    }

    /**
     * Gets the relative height of the layout.
     * @return the relative height of the layout.
     */
    public float getRelativeHeight() {
        return mRelativeHeight;
    }

}
