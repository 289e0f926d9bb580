package com.velnenor.jms.message;

import com.velnenor.jms.contact.ImContactId;

/**
 * This class represents an IM joined message that is delivered to a group chat participant.
 */
public class ImGroupChatJoinedMessage implements ImGroupChatEventMessage, ImMessage {

    public final ImContactId mContact;

    public final long mTimestamp;

    /**
     * Stores the contact and timestamp unchanged; no value is checked.
     */
    public ImGroupChatJoinedMessage(ImContactId contact, long timestamp) {
        mContact = contact;
        mTimestamp = timestamp;
    }

}
