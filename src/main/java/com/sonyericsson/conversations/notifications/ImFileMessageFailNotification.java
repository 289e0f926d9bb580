package com.sonyericsson.conversations.notifications;

import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.message.ImFileMessage;

import java.io.Serializable;

/**
 * Notification for file messages that have failed.
 */
public class ImFileMessageFailNotification extends ImFileNotification implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Keeps the failure status of the file message so that getStatus returns it and callers can
     * tell why the transfer failed.
     */
    private final ImFileMessage.Status mStatus;

    /**
     * C-tor
     *
     * @param message The ImFileMessage.
     * @param conversationId The ImConversationId.
     * @param when When the notification was created.
     * @param status The ImFileMessage.Status.
     */
    public ImFileMessageFailNotification(ImFileMessage message, ImConversationId conversationId,
            long when, ImFileMessage.Status status) {
        // The state is null here; callers use getStatus, not getState, for failed file messages.
        super(message, conversationId, when, null);
        mStatus = status;
    }

    /**
     * Get the ImFileMessage.Status.
     *
     * @return The status.
     */
    @Override
    public ImFileMessage.Status getStatus() {
        return mStatus;
    }
}
