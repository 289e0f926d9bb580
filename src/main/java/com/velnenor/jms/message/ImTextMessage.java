/*
 * Represents a stored text chat message: the shared user message fields plus the text body, with
 * status values from ImChatMessage.Status.
 */
package com.velnenor.jms.message;

import com.velnenor.jms.contact.ImContactId;

public final class ImTextMessage extends AbstractUserMessage implements ImChatMessage, ImMessage,
        ImUserMessage {

    public final String mText;

    protected ImTextMessage(String id, ImUserMessage.Direction direction, ImContactId contact,
            long localTimestamp, long sentTimestamp, String mimeType, String text) {
        super(id, direction, contact, localTimestamp, sentTimestamp, mimeType);
        mText = text;
    }

}
