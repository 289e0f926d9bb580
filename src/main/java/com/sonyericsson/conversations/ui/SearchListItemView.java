package com.sonyericsson.conversations.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * A checkable list item view.
 */
public class SearchListItemView
        extends RelativeLayout
        implements Checkable {

    /**
     * Holds the checked state, despite its name.
     */
    private boolean mIsCheckable = false;

    /**
     * Constructor.
     *
     * @param context The context of the constructed SearchListItemView
     */
    public SearchListItemView(final Context context) {
        super(context);
    }

    /**
     * Constructor for the XML inflater to use.
     *
     * @param context The context of the constructed SearchListItemView
     * @param attrs   the attribute set
     */
    public SearchListItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Checkable#setChecked(boolean)
     */
    public void setChecked(final boolean checked) {
        // Stores the state only. No refresh or drawable state change follows.
        mIsCheckable = checked;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Checkable#isChecked()
     */
    public boolean isChecked() {
        return mIsCheckable;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Checkable#toggle()
     */
    public void toggle() {
        setChecked(!mIsCheckable);
    }
}
