/*
 * A text-entry preference whose row picks its text direction from whether any right-to-left text
 * appears. When its dialog is confirmed, it writes the typed text under the preference key into
 * the shared preferences held by SettingsManager.
 */
package com.sonyericsson.conversations.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/* package */class DefaultValueEditTextPreference extends EditTextPreference {

    public DefaultValueEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DefaultValueEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DefaultValueEditTextPreference(Context context) {
        super(context);
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        View view = super.getView(convertView, parent);
        // The row becomes right-to-left as soon as it holds any strong right-to-left character, so
        // mixed-script summaries lay out that way.
        view.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // Only a positive close stores the text; a cancelled dialog leaves the stored value as it
        // was.
        if (positiveResult) {
            SettingsManager settingsManager = SettingsManager.getInstance(getContext());
            String key = getKey();
            String value = getEditText().getText().toString();
            // The write goes through the SettingsManager singleton's preferences, and getInstance
            // creates that singleton from this context if none exists yet.
            SharedPreferences.Editor editor = settingsManager.mPreferences.edit();
            editor.putString(key, value);
            editor.apply();
        }
    }
}
