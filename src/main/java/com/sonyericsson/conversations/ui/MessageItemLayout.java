package com.sonyericsson.conversations.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sonyericsson.conversations.R;

/**
 * A layout class for a message list item. Displays a check text view for
 * deleting a chat message. Has a date separator. This view is
 * checkable and a {@link Checkable#isChecked()} returns check/uncheck state.
 */
public class MessageItemLayout extends LinearLayout implements Checkable {

    /**
     * The checked state is kept here and mirrored to the checkbox.
     */
    private boolean mIsChecked = false;
    private boolean mIsInMarkMode = false;
    private CheckedTextView mDeleteCheckbox;
    private View mDateSeparatorContainer;
    private TextView mDateSeparator;
    /**
     * -1 until setPosition is called.
     */
    private int mPosition = -1;

    public MessageItemLayout(Context context) {
        super(context);
    }

    public MessageItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mDeleteCheckbox = (CheckedTextView) findViewById(R.id.message_item_delete_checkbox);
        mDateSeparator = (TextView) findViewById(R.id.message_item_date_separator);
        mDateSeparatorContainer = findViewById(R.id.message_item_date_separator_container);
    }

    @Override
    public void setChecked(boolean checked) {
        mIsChecked = checked;
        // The checkbox must be inflated, so this is only valid after onFinishInflate.
        mDeleteCheckbox.setChecked(checked);
    }

    @Override
    public boolean isChecked() {
        return mIsChecked;
    }

    @Override
    public void  toggle() {
        setChecked(!mIsChecked);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // In mark mode all touches are taken by this row, so the children get none and a tap
        // toggles selection instead of opening content.
        return mIsInMarkMode;
    }

    /**
     * Set mark mode.
     * @param inMarkMode mark mode state
     */
    public void setMarkMode(boolean inMarkMode) {
        mIsInMarkMode = inMarkMode;
        // The checkbox is shown only while mark mode is on.
        if (mIsInMarkMode) {
            mDeleteCheckbox.setVisibility(VISIBLE);
        } else {
            mDeleteCheckbox.setVisibility(GONE);
        }
    }

    /**
     * Updates date separator to show a string.
     * @param text string to be shown on a date separator
     * @param textColor color of a date separator
     * @param needsSeparator true to show date separator.
     */
    public final void updateDateSeparator(CharSequence text, int textColor,
            boolean needsSeparator) {
        // When no separator is needed, text and color are left unchanged and only the container is
        // hidden.
        if (needsSeparator) {
            mDateSeparator.setTextColor(textColor);
            mDateSeparator.setText(text);
            mDateSeparatorContainer.setVisibility(View.VISIBLE);
        } else {
            mDateSeparatorContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Sets position in a list.
     * @param position the position in a list.
     */
    public void setPosition(int position) {
        mPosition = position;
    }

    /**
     * Get position in a list.
     * @return mPosition the position in a list.
     */
    public int getPosition() {
        return mPosition;
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Returning false lets the system skip an offscreen layer when alpha is animated.
        return false;
    }
}
