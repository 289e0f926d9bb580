package com.sonyericsson.conversations.notifications;

import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.message.ImChatMessage;
import com.velnenor.jms.message.ImTextMessage;

import java.io.Serializable;

/**
 * Notification wrapper for immediate text message fail.
 */
public class ImTextMessageFailNotification extends ImTextNotification implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The chat failure status overrides the null status that ImTextNotification returns.
     */
    private final ImChatMessage.Status mStatus;

    /**
     * C-tor
     *
     * @param message The ImTextMessage.
     * @param conversationId The ImConversationId.
     * @param when When the notification was created.
     * @param status The Status.
     */
    public ImTextMessageFailNotification(ImTextMessage message, ImConversationId conversationId,
            long when, ImChatMessage.Status status) {
        super(message, conversationId, when);
        mStatus = status;
    }

    /**
     * Get the ImChatMessage Status.
     *
     * @return The status.
     */
    @Override
    public ImChatMessage.Status getStatus() {
        return mStatus;
    }
}
