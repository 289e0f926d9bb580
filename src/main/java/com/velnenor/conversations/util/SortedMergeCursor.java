/*
 * Builds, once in the constructor, a full merge of two separately sorted cursors: it walks both
 * from their first rows, asks the comparator which current row goes next, and records for each
 * merged position the source cursor and that cursor's own row position. Moving the merged cursor
 * later repositions the recorded source and makes it current, so every getter reads straight from
 * that source's row. Close and observer registration pass through to each non-null source. Because
 * a move repositions a source, moving a source directly changes what the getters return until this
 * cursor moves again.
 */
package com.velnenor.conversations.util;

import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Merges two cursors, each sorted on its own, into one sorted cursor. The comparator picks, of the
 * two current rows, the one that comes first. Each row of the merged cursor reads from the cursor
 * it came from, columns included; either cursor may be null.
 */
public class SortedMergeCursor extends AbstractCursor {

    /**
     * Decides the order of the rows of the two cursors.
     */
    public interface CursorComparator {
        /**
         * Both cursors stand on a row; returns the one whose row comes first.
         */
        Cursor getNextCursor(Cursor first, Cursor second);
    }

    /**
     * Kept only so that close and the observer methods can reach both sources; either may be null.
     */
    private final Cursor mFirst;
    private final Cursor mSecond;

    /** For each merged position, the cursor of the row and its position there. */
    private final List<Cursor> mRowCursors = new ArrayList<Cursor>();
    /**
     * Runs parallel to mRowCursors, since addRow appends to both: entry i is the row position
     * inside mRowCursors.get(i).
     */
    private final List<Integer> mRowPositions = new ArrayList<Integer>();

    /**
     * The source of the current row; it starts as the first non-null source so column names can be
     * read before any move, and stays null only when both sources are null.
     */
    private Cursor mCursor;

    public SortedMergeCursor(Cursor first, Cursor second, CursorComparator comparator) {
        mFirst = first;
        mSecond = second;
        mCursor = first != null ? first : second;

        // moveToFirst is false for an empty cursor, so a null or empty source leaves its flag
        // false and adds no rows.
        boolean hasFirst = first != null && first.moveToFirst();
        boolean hasSecond = second != null && second.moveToFirst();
        // Example: first holds a and c, second holds b, and the comparator picks the smaller row:
        // the merged rows are first@0, second@0, first@1.
        while (hasFirst && hasSecond) {
            // The result is compared by identity with second; any other return, including first on
            // equal rows, takes the row of first.
            if (comparator.getNextCursor(first, second) == second) {
                addRow(second);
                hasSecond = second.moveToNext();
            } else {
                addRow(first);
                hasFirst = first.moveToNext();
            }
        }
        // Once one source runs out, the rest of the other is appended in its own order without
        // comparing.
        while (hasFirst) {
            addRow(first);
            hasFirst = first.moveToNext();
        }
        while (hasSecond) {
            addRow(second);
            hasSecond = second.moveToNext();
        }
    }

    /**
     * Must run while the cursor stands on the row being added, since its current position is what
     * gets recorded.
     */
    private void addRow(Cursor cursor) {
        mRowCursors.add(cursor);
        mRowPositions.add(cursor.getPosition());
    }

    @Override
    public int getCount() {
        // Fixed at construction; rows added to or removed from the sources later are not
        // reflected.
        return mRowCursors.size();
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        // AbstractCursor checks newPosition against getCount before calling onMove, so the lookup
        // stays in range.
        mCursor = mRowCursors.get(newPosition);
        // Returns false, and so fails the move, when the source can no longer reach the recorded
        // position.
        return mCursor.moveToPosition(mRowPositions.get(newPosition));
    }

    @Override
    public String[] getColumnNames() {
        // With both sources null there is no current cursor and the merge has no columns.
        return mCursor != null ? mCursor.getColumnNames() : new String[0];
    }

    @Override
    public String getString(int column) {
        // Like every getter below, reads the current row of the source it came from, so column
        // indexes are those of that source.
        return mCursor.getString(column);
    }

    @Override
    public short getShort(int column) {
        return mCursor.getShort(column);
    }

    @Override
    public int getInt(int column) {
        return mCursor.getInt(column);
    }

    @Override
    public long getLong(int column) {
        return mCursor.getLong(column);
    }

    @Override
    public float getFloat(int column) {
        return mCursor.getFloat(column);
    }

    @Override
    public double getDouble(int column) {
        return mCursor.getDouble(column);
    }

    @Override
    public byte[] getBlob(int column) {
        return mCursor.getBlob(column);
    }

    @Override
    public int getType(int column) {
        return mCursor.getType(column);
    }

    @Override
    public boolean isNull(int column) {
        return mCursor.isNull(column);
    }

    @Override
    public void close() {
        // Closing the merge closes both sources before the base cursor's own close.
        if (mFirst != null) {
            mFirst.close();
        }
        if (mSecond != null) {
            mSecond.close();
        }
        super.close();
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
        // Registered on both sources, so a change in either one reaches the observer.
        if (mFirst != null) {
            mFirst.registerContentObserver(observer);
        }
        if (mSecond != null) {
            mSecond.registerContentObserver(observer);
        }
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        if (mFirst != null) {
            mFirst.unregisterContentObserver(observer);
        }
        if (mSecond != null) {
            mSecond.unregisterContentObserver(observer);
        }
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        if (mFirst != null) {
            mFirst.registerDataSetObserver(observer);
        }
        if (mSecond != null) {
            mSecond.registerDataSetObserver(observer);
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (mFirst != null) {
            mFirst.unregisterDataSetObserver(observer);
        }
        if (mSecond != null) {
            mSecond.unregisterDataSetObserver(observer);
        }
    }
}
