package com.velnenor.jms.message;

import com.velnenor.jms.ImConversationId;

/**
 * File message accept or rejected listener.
 */
public interface ImFileMessageAcceptRejectListener extends ImUserMessageEventListener {

    /**
     * Listen to when a file message has been accepted by the user.
     *
     * @param conversationId the conversation ID
     * @param messageId the message ID
     */
    void onFileMessageAccepted(ImConversationId conversationId, String messageId);

    /**
     * Listen to when a file message has been rejected by the user.
     *
     * @param messageId the message ID
     */
    void onFileMessageRejected(String messageId);

}
