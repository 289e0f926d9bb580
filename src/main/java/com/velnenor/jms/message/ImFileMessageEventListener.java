package com.velnenor.jms.message;

import com.velnenor.jms.ImConversationId;

/**
 * File message event listener.
 */
public interface ImFileMessageEventListener extends ImUserMessageEventListener {

    /**
     * Listen to file message progress updates.
     *
     * @param conversationId the conversation ID
     * @param fileTransferId the file transfer ID
     * @param progress the progress of the file transfer
     */
    void onProgressUpdate(ImConversationId conversationId, String fileTransferId, long progress);

    /**
     * Listen to file message status changes.
     *
     * @param conversationId the conversation ID
     * @param fileTransferId the file transfer ID
     * @param status the file message status
     */
    void onStatusUpdate(ImConversationId conversationId, String fileTransferId,
            ImFileMessage.Status status);

}
