package com.sonyericsson.conversations.conversation;

/**
 * This class holds the properties of a specific conversation.
 */
public final class ConversationProperties {
    // Conversation properties
    public boolean mIsMuted = false;
    /**
     * Both flags default to false until a caller updates and persists them.
     */
    public boolean mIsBlocked = false;

    // Id of the related conversation
    public ConversationId mConversationId;

    public ConversationProperties(ConversationId conversationId) {
        mConversationId = conversationId;
    }
}
