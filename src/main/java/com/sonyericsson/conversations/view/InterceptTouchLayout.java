package com.sonyericsson.conversations.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A layout which catches any touch event on its children.
 * On {@link MotionEvent#ACTION_UP}, the touch event is forwarded to the first child.
 */
public class InterceptTouchLayout extends RelativeLayout {

    public InterceptTouchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clickable so the layout keeps receiving the gesture after ACTION_DOWN.
        setClickable(true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Takes every gesture from the children at ACTION_DOWN so this layout receives the rest of
        // it.
        return ev.getAction() == MotionEvent.ACTION_DOWN;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (getChildCount() > 0) {
                // The first child gets the click; touches on other children are not forwarded.
                getChildAt(0).performClick();
            }
        }
        return super.onTouchEvent(event);
    }
}
