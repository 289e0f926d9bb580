/*
 * Contract for views that render one message within a given conversation.
 */
package com.sonyericsson.conversations.ui;

import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.model.Message;

public interface MessageContent {
    void setMessage(Message message, ConversationId conversationId);
}
