package com.sonyericsson.conversations.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.sonyericsson.conversations.R;

/**
 * Checkable header view for the conversation list.
 */
public class ConversationListHeaderView extends LinearLayout implements Checkable {

    /**
     * Bound in onFinishInflate, so it is null until inflation finishes; calling setCheckableMode
     * or setChecked before then throws.
     */
    private CheckedTextView mCheckBox;

    public ConversationListHeaderView(Context context) {
        super(context);
    }

    public ConversationListHeaderView(Context context, AttributeSet attrs) {
        // This form passes attrs on, so XML attributes given to this view are applied to it.
        super(context, attrs);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mCheckBox = (CheckedTextView) findViewById(R.id.conversationlistcheckable_item_checkbox);
    }

    /**
     * Show or hide the checkbox of this header.
     *
     * @param isCheckableMode {@code true} to show the checkbox, {@code false} to hide it.
     */
    public void setCheckableMode(boolean isCheckableMode) {
        // Padding and background only change when UiConfig supplies a list item background;
        // otherwise only the checkbox visibility changes.
        mCheckBox.setVisibility(isCheckableMode ? View.VISIBLE : View.GONE);
        Drawable selectedBgDrawable = UiConfig.getListItemBackground();
        if (null != selectedBgDrawable) {
            if (isCheckableMode) {
                // In checkable mode the highlight background and its right-hand padding are both
                // removed, so the checkbox has the full width.
                setPadding(0, 0, 0, 0);
                setBackgroundDrawable(null);
            } else {
                setBackgroundDrawable(selectedBgDrawable);
                // Leave room on the right for the highlight pointer
                setPadding(
                        0,
                        0,
                        (int) getContext().getResources().getDimension(
                                R.dimen.conv_list_item_highlight_pointer_width),
                        0);
            }
        }
    }

    private boolean mIsCheckable;

    /**
     * Keeps the visible checkbox in step with the stored checked flag; it reads the flag back
     * through isChecked.
     */
    private void updateCheckBoxStatus() {
        mCheckBox.setChecked(isChecked());
    }

    @Override
    public void setChecked(boolean checked) {
        mIsCheckable = checked;
        updateCheckBoxStatus();
    }

    @Override
    public boolean isChecked() {
        return mIsCheckable;
    }

    @Override
    public void toggle() {
        setChecked(!mIsCheckable);
    }

}
