package com.sonyericsson.conversations.notifications;

import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.conversation.ImConversationReceptionEventListener;
import com.velnenor.jms.message.ImUserMessage;

import java.io.Serializable;

/**
 * Notification wrapper for failed invitations.
 */
public class ImConversationInvitationFailNotification extends BaseImUserMessageNotification
        implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Holds the reason the conversation invitation failed, and it is exposed through getStatus
     * instead of the base class's null.
     */
    private final ImConversationReceptionEventListener.ImInvitationStatus mStatus;

    /**
     * C-tor
     *
     * @param message The ImUserMessage.
     * @param conversationId The ImConversationId.
     * @param when When the notification was created.
     * @param status The ImInvitationStatus.
     */
    public ImConversationInvitationFailNotification(ImUserMessage message, ImConversationId conversationId,
            long when, ImConversationReceptionEventListener.ImInvitationStatus status) {
        super(message, conversationId, when);
        mStatus = status;
    }

    /**
     * Get the ImInvitationStatus.
     *
     * @return The status.
     */
    @Override
    public ImConversationReceptionEventListener.ImInvitationStatus getStatus() {
        return mStatus;
    }
}
