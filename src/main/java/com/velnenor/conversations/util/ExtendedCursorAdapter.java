package com.velnenor.conversations.util;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;

/**
 * Base of the conversation list and search list adapters.
 */
public abstract class ExtendedCursorAdapter extends CursorAdapter {

    /**
     * The flags are those of CursorAdapter.
     */
    public ExtendedCursorAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }
}
