package com.sonyericsson.conversations.notifications;

import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.message.ImMessage;
import com.velnenor.jms.message.ImTextMessage;

import java.io.Serializable;

/**
 * Notification wrapper for group chat invitations.
 */
public class ImGroupInvitationNotification extends BaseImUserMessageNotification implements
        ImNotification, ImMessage, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * C-tor
     *
     * @param message The ImTextMessage.
     * @param conversationId The ImConversationId.
     * @param when When the notification was created.
     */
    public ImGroupInvitationNotification(ImTextMessage message, ImConversationId conversationId,
            long when) {
        // A group invitation adds no fields of its own; the base class holds the message, the
        // conversation and the time.
        super(message, conversationId, when);
    }

    @Override
    public Enum getStatus() {
        // No status, because an invitation is not a failure.
        return null;
    }
}
