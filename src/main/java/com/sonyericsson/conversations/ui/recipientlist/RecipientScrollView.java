/*
 * A scroll view that measures normally, then clamps its measured height to a maximum read from its
 * styled attributes.
 */
package com.sonyericsson.conversations.ui.recipientlist;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.sonyericsson.conversations.R;

/**
 * A scroll view with a configurable maximum height.
 */
public class RecipientScrollView extends ScrollView {

    private final int mMaxHeight;

    public RecipientScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Apply the custom attributes
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.RecipientScrollView, 0, 0);
        // A missing attribute yields -1, which means no height limit.
        mMaxHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mMaxHeight != -1) {
            // For example, content measuring 500px with a 300px maximum is reported as 300px,
            // while the width is kept.
            setMeasuredDimension(getMeasuredWidth(), Math.min(getMeasuredHeight(), mMaxHeight));
        }

    }
}
