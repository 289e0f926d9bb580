package com.sonyericsson.conversations.notifications;

import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.contact.ImContactId;
import com.velnenor.jms.message.ImUserMessage;

import java.io.Serializable;

/**
 * Base of the notification wrappers for IM user messages. The message fields are copied when the
 * notification is built, since the message itself is not serializable.
 */
public abstract class BaseImUserMessageNotification implements ImNotification, Serializable {
    private static final long serialVersionUID = 1L;

    private final String mId;
    private final ImContactId mContact;
    private final ImUserMessage.Direction mDirection;
    private final String mMimeType;
    private final ImConversationId mImConversationId;
    private final long mWhen;

    BaseImUserMessageNotification(ImUserMessage message, ImConversationId conversationId,
            long when) {
        mId = message.getId();
        mContact = message.getContact();
        mDirection = message.getDirection();
        mMimeType = message.getMimeType();
        mImConversationId = conversationId;
        mWhen = when;
    }

    String getId() {
        return mId;
    }

    ImContactId getContact() {
        return mContact;
    }

    ImUserMessage.Direction getDirection() {
        return mDirection;
    }

    String getMimeType() {
        return mMimeType;
    }

    @Override
    public long getWhen() {
        return mWhen;
    }

    @Override
    public ImConversationId getImConversationId() {
        return mImConversationId;
    }

    /**
     * The item behind the notification is the message.
     */
    @Override
    public String getItemId() {
        return mId;
    }

    /**
     * The failure the notification tells of, or null when it tells of no failure.
     */
    public abstract Enum getStatus();
}
