package com.velnenor.jms.message;

import com.velnenor.jms.contact.ImContactId;

/**
 * Interface kind of equal to {@link ImMessage} but represents the user messages only.
 *
 * @see ImMessage
 */
public interface ImUserMessage {

    /** message id */
    String getId();

    /** message contact */
    ImContactId getContact();

    /** Tells which side the message is addressed to */
    enum Direction {
        /** outgoing */
        OUTGOING,

        /** incoming */
        INCOMING
    }

    /**
     * Whether the message was sent by this side or received from the contact.
     */
    Direction getDirection();

    /** local message timestamp */
    long getLocalTimestamp();

    /** sent message timestamp */
    long getSentTimestamp();

    /** message MIME type */
    String getMimeType();
}
