/*
 * Holds the fields shared by text, file and geolocation user messages and serves them through the
 * ImUserMessage getters. Subclasses pass all six values up through the package-private constructor
 * and add their own payload fields.
 */
package com.velnenor.jms.message;

import com.velnenor.jms.contact.ImContactId;

public abstract class AbstractUserMessage implements ImMessage, ImUserMessage {

    private final String mId;

    private final ImContactId mContact;

    private final Direction mDirection;

    private long mLocalTimestamp;

    private long mSentTimestamp;

    private final String mMimeType;

    /**
     * Package-private, so only subclasses in this package can build a message. Values are stored
     * exactly as given, with no null or range checks.
     */
    AbstractUserMessage(String id, Direction direction, ImContactId contact, long localTimestamp,
            long sentTimestamp, String mimeType) {
        mId = id;
        mDirection = direction;
        mContact = contact;
        mLocalTimestamp = localTimestamp;
        mSentTimestamp = sentTimestamp;
        mMimeType = mimeType;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public ImContactId getContact() {
        return mContact;
    }

    @Override
    public Direction getDirection() {
        return mDirection;
    }

    @Override
    public long getLocalTimestamp() {
        return mLocalTimestamp;
    }

    @Override
    public long getSentTimestamp() {
        return mSentTimestamp;
    }

    @Override
    public String getMimeType() {
        return mMimeType;
    }
}
