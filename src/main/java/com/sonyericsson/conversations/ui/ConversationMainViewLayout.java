/*
 * A RelativeLayout that, on each measure pass, reports the height from its parent's measure spec
 * to one registered listener before measuring its children as usual.
 */
package com.sonyericsson.conversations.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class ConversationMainViewLayout extends RelativeLayout {

    public ConversationMainViewLayout(Context context) {
        super(context);
    }

    public ConversationMainViewLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ConversationMainViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface DisplayHeightChangeListener {
        void onDisplayheightChange(int displayHeight);
    }

    private DisplayHeightChangeListener mKeyboardListener = null;

    /**
     * Only one listener is kept; a later call replaces the earlier one, and passing null stops the
     * callbacks.
     */
    public void setKeyboardVisibilityListener(DisplayHeightChangeListener listener){
        mKeyboardListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(mKeyboardListener != null){
            // The spec's size is passed on whatever its mode, and the callback runs before
            // super.onMeasure, so children are not yet measured when the listener sees it.
            int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
            mKeyboardListener.onDisplayheightChange(heightSize);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
