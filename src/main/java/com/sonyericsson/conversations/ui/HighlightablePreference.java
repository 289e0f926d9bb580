/*
 * Preference whose row view carries its preference key as a tag under R.id.PreferenceKey. Code
 * that walks the list's views can then find the row that belongs to a given key. The three
 * constructors only pass their arguments through to Preference.
 */
package com.sonyericsson.conversations.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.sonyericsson.conversations.R;

/**
 * Preference that can be highlighted.
 */
public class HighlightablePreference extends Preference {

    /**
     * {@inheritDoc}
     */
    public HighlightablePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * {@inheritDoc}
     */
    public HighlightablePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * {@inheritDoc}
     */
    public HighlightablePreference(Context context) {
        super(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(View convertView, ViewGroup parent) {
        View rootView = super.getView(convertView, parent);
        // The tag is set on every getView call, including when a recycled convertView is returned.
        // This way the row names this preference and not the one it showed before.
        rootView.setTag(R.id.PreferenceKey, getKey());
        return rootView;
    }
}
