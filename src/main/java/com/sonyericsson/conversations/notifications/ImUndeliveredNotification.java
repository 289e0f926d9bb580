package com.sonyericsson.conversations.notifications;

import com.velnenor.jms.ImConversationId;

import java.io.Serializable;

/**
 * Notification wrapper for immediate (one to one and group) undelivered messages.
 */
public class ImUndeliveredNotification implements ImNotification, Serializable {
    /**
     * Not tied to a single message, so it holds only the conversation and the time.
     */
    private static final long serialVersionUID = 1L;
    private final long mWhenTimestamp;
    private final ImConversationId mImConversationId;

    /**
     * Constructor.
     * @param imConversationId Conversation id.
     * @param whenTimestamp The when timestamp.
     */
    public ImUndeliveredNotification(ImConversationId imConversationId, long whenTimestamp) {
        super();
        mImConversationId = imConversationId;
        mWhenTimestamp = whenTimestamp;
    }

    @Override
    public long getWhen() {
        return mWhenTimestamp;
    }

    @Override
    public ImConversationId getImConversationId() {
        return mImConversationId;
    }

    /**
     * {@inheritDoc}
     * Not used for ImUndeliveredNotification, always null.
     */
    @Override
    public String getItemId() {
        // There is no single item behind this notification, so callers must handle a null id.
        return null;
    }
}
