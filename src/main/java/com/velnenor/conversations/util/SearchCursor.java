package com.velnenor.conversations.util;

import android.database.Cursor;
import android.database.MergeCursor;

/**
 * The result of a conversation search: the given cursors (participant matches, then message
 * matches) one after the other. Its type tells the conversation list that the rows are search
 * results, which go to the search adapter.
 * <p>
 * Rows of different tables may share an id, so each row gets its position as "_id" (column 0,
 * which list adapters need), and the first "_id" of the given cursors, the message's own id, is
 * named "REAL_ID_COLUMN_NAME".
 */
public class SearchCursor extends MergeCursor {

    private static final String REAL_ID_COLUMN_NAME = "REAL_ID_COLUMN_NAME";

    public SearchCursor(Cursor[] cursors) {
        super(cursors);
    }

    @Override
    public String[] getColumnNames() {
        String[] names = super.getColumnNames();
        // There is one extra column in front, so every column above 0 maps to column - 1 of the
        // merged cursors.
        String[] result = new String[names.length + 1];
        result[0] = "_id";
        boolean renamed = false;
        for (int i = 0; i < names.length; i++) {
            // Only the first "_id" is renamed: ["_id", "body"] becomes ["_id",
            // "REAL_ID_COLUMN_NAME", "body"].
            if (!renamed && "_id".equals(names[i])) {
                result[i + 1] = REAL_ID_COLUMN_NAME;
                renamed = true;
            } else {
                result[i + 1] = names[i];
            }
        }
        return result;
    }

    @Override
    public String getString(int column) {
        // The row at position 5 gets "_id" "5", which is unique across all given cursors.
        return column == 0 ? String.valueOf(getPosition()) : super.getString(column - 1);
    }

    @Override
    public short getShort(int column) {
        // The cast wraps once the position is above 32767.
        return column == 0 ? (short) getPosition() : super.getShort(column - 1);
    }

    @Override
    public int getInt(int column) {
        return column == 0 ? getPosition() : super.getInt(column - 1);
    }

    @Override
    public long getLong(int column) {
        return column == 0 ? getPosition() : super.getLong(column - 1);
    }

    @Override
    public float getFloat(int column) {
        return column == 0 ? getPosition() : super.getFloat(column - 1);
    }

    @Override
    public double getDouble(int column) {
        return column == 0 ? getPosition() : super.getDouble(column - 1);
    }

    @Override
    public byte[] getBlob(int column) {
        // Column 0 has no blob form.
        return column == 0 ? null : super.getBlob(column - 1);
    }

    @Override
    public int getType(int column) {
        // Column 0 is always an integer and never null.
        return column == 0 ? FIELD_TYPE_INTEGER : super.getType(column - 1);
    }

    @Override
    public boolean isNull(int column) {
        return column != 0 && super.isNull(column - 1);
    }
}
