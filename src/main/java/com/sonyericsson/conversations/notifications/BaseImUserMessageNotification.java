package com.sonyericsson.conversations.notifications;

import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.contact.ImContactId;
import com.velnenor.jms.message.ImUserMessage;

import java.io.Serializable;

/**
 * Base of the notification wrappers for user messages. The values of the message are copied when
 * the wrapper is built, so the wrapper can be serialized into an intent.
 */
public abstract class BaseImUserMessageNotification implements ImNotification, Serializable {
    private static final long serialVersionUID = 1L;

    private final String mId;
    private final ImContactId mContact;
    private final ImUserMessage.Direction mDirection;
    private final String mMimeType;
    private final ImConversationId mImConversationId;
    private final long mWhen;

    /**
     * C-tor
     *
     * @param message The ImUserMessage.
     * @param conversationId The ImConversationId.
     * @param when When the notification was created.
     */
    protected BaseImUserMessageNotification(ImUserMessage message,
            ImConversationId conversationId, long when) {
        mId = message.getId();
        mContact = message.getContact();
        mDirection = message.getDirection();
        mMimeType = message.getMimeType();
        mImConversationId = conversationId;
        mWhen = when;
    }

    /**
     * @return The status of the message, or null when the notification tells of no failure.
     */
    public abstract Enum getStatus();

    /**
     * @return The id of the message.
     */
    String getId() {
        return mId;
    }

    /**
     * @return The contact that sent or should receive the message.
     */
    ImContactId getContact() {
        return mContact;
    }

    /**
     * @return The direction of the message.
     */
    ImUserMessage.Direction getDirection() {
        return mDirection;
    }

    /**
     * @return The MIME type of the message.
     */
    String getMimeType() {
        return mMimeType;
    }

    @Override
    public ImConversationId getImConversationId() {
        return mImConversationId;
    }

    @Override
    public long getWhen() {
        return mWhen;
    }

    @Override
    public String getItemId() {
        return mId;
    }
}
