/*
 * An EditTextPreference whose edit dialog can be switched off and which reports every dialog close
 * to an optional listener. After setSmscEditable(false), clicks are swallowed so the dialog never
 * opens; editing is on by default. When the dialog closes, the base class handles it first, and
 * then the listener receives this preference and whether the user confirmed.
 */
package com.sonyericsson.conversations.ui;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class SmscEditTextPreference extends EditTextPreference {

    private boolean mSmscEditableVisible = true;
    interface OnSmscPreferenceListener {
        void onSmscPreference(SmscEditTextPreference preference, boolean positiveResult);
    }
    private OnSmscPreferenceListener mOnSmscPreferenceListener;

    public SmscEditTextPreference(Context context) {
        super(context);
    }

    public SmscEditTextPreference(Context context,
            AttributeSet att) {
        super(context, att);
    }

    @Override
    protected void onClick() {
        if (mSmscEditableVisible) {
            super.onClick();
        }
    }

    public void setSmscEditable(boolean state) {
        mSmscEditableVisible = state;
    }

    public void setOnSmscPreferenceListener(
            OnSmscPreferenceListener onSmscPreferenceListener) {
        mOnSmscPreferenceListener = onSmscPreferenceListener;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // The base class runs first, so on a positive result the entered text has already been
        // applied when the listener is told.
        super.onDialogClosed(positiveResult);
        if (mOnSmscPreferenceListener != null) {
            mOnSmscPreferenceListener.onSmscPreference(this, positiveResult);
        }
    }
}
