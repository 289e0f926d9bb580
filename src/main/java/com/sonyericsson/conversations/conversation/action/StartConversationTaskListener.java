package com.sonyericsson.conversations.conversation.action;

import com.velnenor.jms.ImConversationId;

/**
 * Listener for the start conversation process.
 */
public interface StartConversationTaskListener {

    /**
     * To be invoked before the start conversation process has started.
     */
    void onPreConversationStart();

    /**
     * To be invoked when the start conversation has been successfully created
     * regardless if a message has been sent or not.
     * @param conversationId the conversation id of the created conversation.
     */
    void onStartConversationSuccessful(ImConversationId conversationId);

    /**
     * To be invoked if an exception occurred during the start conversation process.
     * @param exception the exception that occurred.
     */
    void onStartConversationException(Exception exception);
}
