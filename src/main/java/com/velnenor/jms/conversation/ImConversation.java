/*
 * An immutable record that bundles a conversation's id with one of its messages, plus the
 * timestamp, direction and subject.
 */
package com.velnenor.jms.conversation;

import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.message.ImUserMessage;

public class ImConversation {

    public final ImConversationId mConversationId;
    public final long mLocalTimestamp;
    public final ImUserMessage.Direction mDirection;
    public final String mSubject;
    public final ImUserMessage mImUserMessage;

    /**
     * Stores each argument reference as given, without validating or copying it.
     */
    public ImConversation(ImConversationId conversationId,
            long localTimestamp,
            ImUserMessage.Direction direction, String subject,
            ImUserMessage imUserMessage) {

        mConversationId = conversationId;
        mLocalTimestamp = localTimestamp;
        mDirection = direction;
        mSubject = subject;
        mImUserMessage = imUserMessage;
    }

}
