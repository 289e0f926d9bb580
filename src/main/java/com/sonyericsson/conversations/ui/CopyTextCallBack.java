package com.sonyericsson.conversations.ui;

import android.content.Context;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Selection action mode of message texts: the platform's copy, select-all and share items stay,
 * and the listener is told when the action bar of the selection is shown.
 */
public final class CopyTextCallBack implements ActionMode.Callback {

    private final MessageContentClickable.OnActionBarShownListener mListener;

    public CopyTextCallBack(Context context,
            MessageContentClickable.OnActionBarShownListener listener) {
        mListener = listener;
    }

    /**
     * Returning true lets the action mode start. The listener hears about every selection mode
     * that is created.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        if (mListener != null) {
            mListener.onActionBarShown();
        }
        return true;
    }

    /**
     * Leaving the menu unchanged keeps the platform's own items.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    /**
     * Not handled here, so the platform carries out its own items.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }
}
