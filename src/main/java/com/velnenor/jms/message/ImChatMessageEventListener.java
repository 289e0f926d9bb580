package com.velnenor.jms.message;

import com.velnenor.jms.ImConversationId;

/**
 * Chat message event listener.
 */
public interface ImChatMessageEventListener extends ImUserMessageEventListener {

    /**
     * Listen to chat message status changes.
     *
     * @param conversationId the conversation ID
     * @param messageId the message ID
     * @param status the chat message status
     */
    void onStatusUpdate(ImConversationId conversationId, String messageId, ImChatMessage.Status status);

}
