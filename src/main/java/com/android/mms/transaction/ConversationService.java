package com.android.mms.transaction;

import android.app.Service;
import android.content.res.Resources;

import com.sonyericsson.conversations.R;

/**
 * An abstract base class with some boiler-plate code for adding theme support to services.
 */
public abstract class ConversationService extends Service {
    /**
     * Built on first getTheme call and reused afterwards.
     */
    private Resources.Theme mTheme;

    @Override
    public Resources.Theme getTheme() {
        // A service has no activity theme, so ConversationsTheme is applied to a fresh theme so
        // that themed resources resolve.
        if (mTheme == null) {
            mTheme = getResources().newTheme();
            mTheme.applyStyle(R.style.ConversationsTheme, true);
        }

        return mTheme;
    }
}
