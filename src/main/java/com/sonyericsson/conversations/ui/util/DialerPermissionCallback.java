package com.sonyericsson.conversations.ui.util;

import android.content.Intent;

import com.sonyericsson.conversations.permission.PermissionUtils;

/**
 * A PermissionCallback which starts the Dialer once the permission is granted.
 */
public final class DialerPermissionCallback implements PermissionUtils.PermissionCallback {

    /**
     * {@link EditorFragmentMenuHelper} instance.
     */
    final EditorFragmentMenuHelper helper;
    /**
     * {@link Intent} to start the Dialer.
     */
    final Intent dialerIntent;

    /**
     * Creates a callback starting the given dialer intent.
     * @param helper
     *          {@link EditorFragmentMenuHelper} instance.
     * @param dialerIntent
     *          {@link Intent} to start the Dialer.
     */
    public DialerPermissionCallback(final EditorFragmentMenuHelper helper, final Intent dialerIntent) {
        this.helper = helper;
        this.dialerIntent = dialerIntent;
    }

    @Override
    public void onPermissionResponse(final boolean granted) {
        if (granted) {
            // The dialer is started only on a grant; on a denial the callback does nothing.
            helper.mActivity.startActivity(dialerIntent);
        }
    }
}
