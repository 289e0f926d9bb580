package com.sonyericsson.conversations.notifications;

import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.conversation.ImConversationReceptionEventListener;
import com.velnenor.jms.message.ImFileMessage;

import java.io.Serializable;

/**
 * Notification wrapper for invitation file message fail.
 */
public class ImFileInvitationFailNotification extends ImFileNotification implements Serializable {
    private static final long serialVersionUID = 1L;
    private final ImConversationReceptionEventListener.ImInvitationStatus mStatus;

    /**
     * C-tor
     *
     * @param message The ImFileMessage.
     * @param conversationId The ImConversationId.
     * @param when When the notification was created.
     * @param status The ImInvitationStatus.
     */
    public ImFileInvitationFailNotification(ImFileMessage message, ImConversationId conversationId,
            long when, ImConversationReceptionEventListener.ImInvitationStatus status) {
        // No transfer state is passed, because a failed invitation never goes through the transfer
        // states.
        super(message, conversationId, when, null);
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
