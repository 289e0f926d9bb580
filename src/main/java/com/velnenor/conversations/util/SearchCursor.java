package com.velnenor.conversations.util;

import android.database.Cursor;
import android.database.MergeCursor;

/**
 * The result of a conversation search: the given cursors (participant matches, then message
 * matches) one after the other. Its type tells the conversation list that the rows are search
 * results, which go to the search adapter.
 */
public class SearchCursor extends MergeCursor {

    public SearchCursor(Cursor[] cursors) {
        super(cursors);
    }
}
