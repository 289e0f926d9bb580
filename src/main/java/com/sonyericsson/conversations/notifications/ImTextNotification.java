package com.sonyericsson.conversations.notifications;

import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.message.ImMessage;
import com.velnenor.jms.message.ImTextMessage;

import java.io.Serializable;

/**
 * Notification wrapper for immediate (one to one and group) text messages.
 */
public class ImTextNotification extends BaseImUserMessageNotification implements ImNotification,
        ImMessage, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The text is copied when the notification is built, so later changes to the message object do
     * not show up in it.
     */
    private final String mText;

    /**
     * C-tor
     *
     * @param message The ImTextMessage.
     * @param conversationId The ImConversationId.
     * @param when When the notification was created.
     */
    public ImTextNotification(ImTextMessage message, ImConversationId conversationId,
            long when) {
        super(message, conversationId, when);
        mText = message.mText;
    }

    /**
     * Get the text.
     *
     * @return The text.
     */
    String getText() {
        return mText;
    }

    @Override
    public Enum getStatus() {
        // Null marks a normal text notification; ImTextMessageFailNotification overrides this.
        return null;
    }
}
