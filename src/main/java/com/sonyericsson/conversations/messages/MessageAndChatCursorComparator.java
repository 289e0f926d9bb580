package com.sonyericsson.conversations.messages;

import android.database.Cursor;

import com.sonyericsson.conversations.ApiHolder;
import com.velnenor.conversations.util.SortedMergeCursor;

/**
 * Support class that compares Mms & Sms cursors against IM cursors and decides which belongs first
 * time-wise.
 */
public final class MessageAndChatCursorComparator implements SortedMergeCursor.CursorComparator {

    @Override
    public Cursor getNextCursor(final Cursor messageCursor, final Cursor imChatCursor) {

        // The message cursor must have a normalized_date column and the IM timestamp is converted
        // to local time, so both dates can be compared.
        final int dateColumn = messageCursor.getColumnIndex("normalized_date");
        final long messageDate = messageCursor.getLong(dateColumn);
        final long chatDate = ApiHolder.getApis().getImMessageStorageApi()
                .asLocalTimestamp(imChatCursor);

        // On equal dates the IM cursor comes first.
        return messageDate < chatDate ? messageCursor : imChatCursor;
    }
}
