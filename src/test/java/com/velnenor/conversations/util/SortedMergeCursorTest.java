/*
 * Checks SortedMergeCursor, which walks two cursors at once and at each step takes the row from
 * whichever cursor the comparator returns. The tests cover merging cursors with different column
 * layouts and merging when the first cursor is null.
 */
package com.velnenor.conversations.util;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SortedMergeCursorTest {

    /**
     * Compares the dates of the current rows, looking the column up by name because the two
     * cursors order their columns differently; on equal dates the first cursor wins.
     */
    private static final SortedMergeCursor.CursorComparator BY_DATE =
            new SortedMergeCursor.CursorComparator() {
                @Override
                public Cursor getNextCursor(Cursor first, Cursor second) {
                    return first.getLong(first.getColumnIndex("date"))
                            <= second.getLong(second.getColumnIndex("date")) ? first : second;
                }
            };

    @Test
    public void mergesRowsInComparatorOrderEachFromItsOwnCursor() {
        MatrixCursor sms = new MatrixCursor(new String[] { "date", "body" });
        sms.addRow(new Object[] { 10L, "sms 10" });
        sms.addRow(new Object[] { 30L, "sms 30" });
        sms.addRow(new Object[] { 40L, "sms 40" });
        MatrixCursor chat = new MatrixCursor(new String[] { "text", "date" });
        chat.addRow(new Object[] { "chat 20", 20L });
        chat.addRow(new Object[] { "chat 50", 50L });

        Cursor merged = new SortedMergeCursor(sms, chat, BY_DATE);

        StringBuilder order = new StringBuilder();
        // The index is looked up for each row because the merged cursor shows the columns of the
        // cursor the row came from. 10 against 20 gives sms, 30 against 20 gives chat, 30 and then
        // 40 beat 50, and then only chat 50 is left.
        while (merged.moveToNext()) {
            int body = merged.getColumnIndex("body");
            order.append(body != -1 ? merged.getString(body)
                    : merged.getString(merged.getColumnIndex("text"))).append(';');
        }
        assertEquals("sms 10;chat 20;sms 30;sms 40;chat 50;", order.toString());
    }

    @Test
    public void takesTheRowsOfTheOnlyCursorWhenTheOtherIsMissing() {
        MatrixCursor chat = new MatrixCursor(new String[] { "date" });
        chat.addRow(new Object[] { 5L });
        chat.addRow(new Object[] { 7L });

        Cursor merged = new SortedMergeCursor(null, chat, BY_DATE);

        assertEquals(2, merged.getCount());
        merged.moveToLast();
        // Column 0 is date, the only column chat has.
        assertEquals(7L, merged.getLong(0));
    }
}
