package com.sonyericsson.conversations.ui.util;

import java.util.List;

/**
 * Helpers for deleting messages of a conversation.
 */
public final class ConversationsDeleteController {

    private ConversationsDeleteController() {
    }

    /**
     * How many messages of each kind a deletion removed.
     */
    public static final class RemovedMessagesInformation {

        /** SMS and MMS together. */
        public final int numberOfXmsRemoved;

        public RemovedMessagesInformation(int smsRemoved, int mmsRemoved, int imRemoved) {
            // Only the SMS and MMS counts are kept.
            numberOfXmsRemoved = smsRemoved + mmsRemoved;
        }
    }

    /**
     * Builds the where clause matching the given message ids, e.g. "(_id = 3 OR _id = 7)", or
     * an empty string when there are none.
     */
    public static String formatDeleteCondition(List<Long> ids) {
        StringBuilder condition = new StringBuilder();
        for (Long id : ids) {
            // The first id opens the parenthesis and each later one is joined with OR. For
            // example, [5] gives "(_id = 5)".
            condition.append(condition.length() == 0 ? "(" : " OR ").append("_id = ").append(id);
        }
        // With no ids, nothing is appended at all, not even "()".
        if (condition.length() > 0) {
            condition.append(")");
        }
        return condition.toString();
    }
}
