package com.sonyericsson.conversations.messages;

import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.model.Message;

/**
 * Listener used when sending messages asynchronously.
 */
public interface MessageSenderListener {

    /**
     * Notifies listener before a message is sent.
     *
     * @param conversation The Conversation context that we are in.
     *
     */
    void preMessageSend(final Conversation conversation);


    /**
     * Notifies listener when message has completed sending.
     *
     * @param conversation The Conversation context that we are in.
     * @param message The message that was just sent.
     */
    void onMessageSent(final Conversation conversation, final Message message);

    /**
     * Notifies listener when an error occured during sending.
     *
     * @param conversation The Conversation context that we are in.
     * @param exception the exception that was thrown
     */
    void onMessagesSendFailure(final Conversation conversation, final Exception exception);
}
