/*
 * Draws one checkable list row that holds a template's text and a check box. ListView sets its
 * checked state through the Checkable methods, and each change is copied to the check box. The
 * adapter turns checkable mode on or off; that mode shows or hides the check box and decides
 * whether the row takes touches away from its children.
 */
package com.sonyericsson.conversations.ui.setting.template;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sonyericsson.conversations.R;

/**
 * Item view of the text template list.<br>
 * Shows a check box while the list is in checkable mode and keeps it in sync
 * with the checked state of the item.
 */
public class TextTemplateListItemView extends LinearLayout implements Checkable {

    private CheckedTextView mCheckBox;

    TextView mTextView;

    /**
     * Holds the checked state that the Checkable methods report.
     */
    private boolean mIsCheckable = false;

    /**
     * True while the row is in checkable mode; it controls both check box visibility and touch
     * interception.
     */
    private boolean mIsInMarked = false;

    public TextTemplateListItemView(Context context) {
        super(context);
    }

    public TextTemplateListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both views are found here, so setTemplateText and setCheckableMode work only after
        // inflation has finished.
        mTextView = (TextView) findViewById(R.id.semc_text_template_content);
        mCheckBox = (CheckedTextView) findViewById(R.id.text_template_list_checkable_item_checkbox);
    }

    public void setTemplateText(String text) {
        mTextView.setText(text);
    }

    public void setCheckableMode(boolean isCheckableMode) {
        mIsInMarked = isCheckableMode;
        int visibility = (isCheckableMode ? VISIBLE : GONE);
        mCheckBox.setVisibility(visibility);
    }

    private void updateCheckBoxStatus() {
        // Keeps the visible check box matching the state that ListView stores.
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

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // In checkable mode every touch is taken from the child views, so the tap acts on the
        // whole row.
        return mIsInMarked;
    }
}
