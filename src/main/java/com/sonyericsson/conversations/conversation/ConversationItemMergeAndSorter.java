package com.sonyericsson.conversations.conversation;

import android.database.Cursor;
import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Class that will allow to merge two or more collections of
 * conversation items, given a custom implementation for merge logic
 * (if needed).
 */
public final class ConversationItemMergeAndSorter {

    public List<ConversationItem> mConversationItems = new ArrayList<ConversationItem>();

    /**
     * This will add all conversation items into the list as is.
     * @param conversationItems The ConversationItems to add to the list
     * @param filterClass The Filter class to know if to drop conversation item or not
     */
    public final void addConversationsData(List<ConversationItem> conversationItems,
            ConversationItemFilter filterClass) {
        // Items are appended without any duplicate check. Use the merging overload when the lists
        // can overlap.
        for (ConversationItem item : conversationItems) {
            if (!filterClass.shouldIgnoreConversationItem(item)) {
                mConversationItems.add(item);
            }
        }
    }

    /**
     * This will merge the incoming conversation items, given some merge logic
     * to merge two items that represent the same thing.
     *
     * @param conversationItems
     *            The ConversationItems to merge to the list
     * @param mergeLogic The merge logic to be applied on the merge
     * @param filterClass The Filter class to know if to drop conversation item or not
     */
    public final void addConversationsData(List<ConversationItem> conversationItems,
            MergeConversationItem mergeLogic, ConversationItemFilter filterClass) {
        for (ConversationItem item : conversationItems) {
            if (filterClass.shouldIgnoreConversationItem(item)) {
                continue;
            }
            // indexOf uses ConversationItem.equals, so what counts as the same conversation
            // depends on that method. The merged item is re-added at the end, not in place, which
            // changes the list order.
            int index = mConversationItems.indexOf(item);
            if (index != -1) {
                ConversationItem existingItem = mConversationItems.get(index);
                ConversationItem newItem = mergeLogic.onMerge(existingItem, item);
                mConversationItems.remove(index);
                mConversationItems.add(newItem);
            } else {
                // Just add it
                mConversationItems.add(item);
            }

        }
    }

    /**
     * Get this as a cursor, with extra named columns appended to the
     * given projection.
     *
     * @param projection The original projection
     * @return The cursor representing all current instance items
     */
    public final Cursor asCursor(String[] projection) {
        // Five extra columns are appended after the caller's projection. The named lookups below
        // need the projection to contain _id, recipient_ids, snippet, snippet_cs, type and date,
        // or getColumnIndex returns -1 and the writes fail.
        String[] projectionWithSorting = new String[projection.length + 5];
        System.arraycopy(projection, 0, projectionWithSorting, 0, projection.length);
        projectionWithSorting[projectionWithSorting.length - 5] = "address";
        projectionWithSorting[projectionWithSorting.length - 4] = "conversation_key";
        projectionWithSorting[projectionWithSorting.length - 3] = "thread_id";
        projectionWithSorting[projectionWithSorting.length - 2] = "chat_key";
        projectionWithSorting[projectionWithSorting.length - 1] = "conversation_type";

        MatrixCursor sortedCursor = new MatrixCursor(projectionWithSorting);

        int index = 0;

        int idIndex = sortedCursor.getColumnIndex("_id");
        int recipientIndex = sortedCursor.getColumnIndex("recipient_ids");
        int snippetIndex = sortedCursor.getColumnIndex("snippet");
        int snippetCsIndex = sortedCursor.getColumnIndex("snippet_cs");
        int snippetTypeIndex = sortedCursor.getColumnIndex("type");
        int address = sortedCursor.getColumnIndex("address");
        // this is the timestamp
        int dateIndex = sortedCursor.getColumnIndex("date");
        int conversationKeyIndex = sortedCursor.getColumnIndex("conversation_key");
        int threadIdIndex = sortedCursor.getColumnIndex("thread_id");
        int chatKeyIndex = sortedCursor.getColumnIndex("chat_key");
        int conversationTypeIndex = sortedCursor.getColumnIndex("conversation_type");

        // A single values array is reused for every row. This works because addRow copies the
        // values at the time of the call.
        Object[] values = new Object[projectionWithSorting.length];

        for (ConversationItem conversationItem : mConversationItems) {
            // _id is the row position in the list, not the thread id. It is stable only for this
            // cursor, and thread_id carries the real thread.
            values[idIndex] = index;
            values[recipientIndex] = conversationItem.recipientIds;
            values[snippetIndex] = conversationItem.snippet;
            values[snippetCsIndex] = conversationItem.snippetCharset;
            values[snippetTypeIndex] = conversationItem.snippetType;
            values[address] = conversationItem.address;
            values[dateIndex] = conversationItem.date;
            values[conversationKeyIndex] = conversationItem.conversationId.getKey();
            values[threadIdIndex] = conversationItem.conversationId.getThreadId();
            // The chat key is the IM conversation's contact or group chat id, null without one.
            values[chatKeyIndex] = Objects.toString(
                    conversationItem.conversationId.getImConversationId(), null);
            // The conversation type is stored as the enum ordinal, so reordering the enum changes
            // the values readers see.
            values[conversationTypeIndex] = conversationItem.conversationId.getType().ordinal();

            sortedCursor.addRow(values);

            index++;
        }

        return sortedCursor;
    }
}
