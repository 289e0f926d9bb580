package com.sonyericsson.conversations.conversation;

/**
 * Interface for classes that can merge ConversationItems.
 *
 */
public interface MergeConversationItem {
    /**
     * Provides a method that will merge two conversation items together.
     *
     * @param conversation the first conversation to merge.
     * @param other the second conversation to merge.
     * @return a ConversationItem of the two conversations to merge.
     */
    ConversationItem onMerge(ConversationItem conversation, ConversationItem other);
}
