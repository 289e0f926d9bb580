/*
 * Merges two ConversationItem records that describe the same conversation into a new item. The
 * copy is taken from whichever item has the later date, and its address, recipient ids and
 * conversation id are then filled in from both inputs.
 */
package com.sonyericsson.conversations.conversation;

import android.text.TextUtils;

import com.velnenor.jms.ImConversationId;

/**
 * Defines multiple {@link ConversationItem} merge rules
 */
public final class ConversationItemMerger implements MergeConversationItem {

    /**
     * Merge strategy, creates a new {@link ConversationItem} based on the most recent item and
     * fills in address, recipient ids and conversation id from both items.
     */
    @Override
    public ConversationItem onMerge(ConversationItem newItem, ConversationItem oldItem) {
        // The copy comes from the item with the greater date. If the dates are equal, the old item
        // wins. For example, new date 200 and old date 100 copies the new item.
        ConversationItem mergedItem;
        if (newItem.date > oldItem.date) {
            mergedItem = new ConversationItem(newItem);
        } else {
            mergedItem = new ConversationItem(oldItem);
        }

        final String newAddress = newItem.address;
        final String oldAddress = oldItem.address;
        // The old address is kept unless only the new one is non-empty. For example, new "a" with
        // old "" gives "a", and new "a" with old "b" gives "b".
        if (!TextUtils.isEmpty(newAddress) && TextUtils.isEmpty(oldAddress)) {
            mergedItem.address = newAddress;
        } else if (TextUtils.isEmpty(newAddress)) {
            mergedItem.address = oldAddress;
        } else {
            mergedItem.address = oldAddress;
        }

        final String newRecipientIds = newItem.recipientIds;
        final String oldRecipientIds = oldItem.recipientIds;
        // The same rule as for the address: the old recipient ids are kept unless only the new
        // ones are non-empty.
        if (!TextUtils.isEmpty(newRecipientIds) && TextUtils.isEmpty(oldRecipientIds)) {
            mergedItem.recipientIds = newRecipientIds;
        } else if (TextUtils.isEmpty(newRecipientIds)) {
            mergedItem.recipientIds = oldRecipientIds;
        } else {
            mergedItem.recipientIds = oldRecipientIds;
        }

        final ConversationId newConversationId = newItem.conversationId;
        final ConversationId oldConversationId = oldItem.conversationId;
        // If they are not the same
        if (!oldConversationId.equals(newConversationId)) {
            //Always choose a valid threadId
            long newThreadId = newConversationId.getThreadId();
            long oldThreadId = oldConversationId.getThreadId();
            if ((newThreadId != -1L)
                    || (oldThreadId != -1L)) {
                if (newThreadId == -1L) {
                    newThreadId = oldThreadId;
                } else {
                    newThreadId = newConversationId.getThreadId();
                }
            } else {
                newThreadId = oldThreadId;
            }

            ImConversationId newImConversationId = newConversationId.getImConversationId();
            ImConversationId oldImConversationId = oldConversationId.getImConversationId();
            if (newImConversationId == null) {
                newImConversationId = oldImConversationId;
            }
            mergedItem.conversationId = GenericConversationId.fromThreadIdAndImConversationId(
                    newThreadId, newImConversationId);
        } else {
            // When the ids are equal, the old item's id object is reused, even if the copy was
            // taken from the new item.
            mergedItem.conversationId = oldItem.conversationId;
        }
        return mergedItem;
    }
}
