package com.sonyericsson.conversations.notifications;

import com.velnenor.jms.ImConversationId;

import java.io.Serializable;

/**
 * Interface for the specific classes that wrap ImMessages, used by the notifications
 * service to map ImMessages to Notifications.
 */
interface ImNotification extends Serializable {
    /**
     * Get the time when the notification was created.
     * @return When the notification was created.
     */
    long getWhen();
    /**
     * Get the conversation id.
     * @return The conversation id.
     */
    ImConversationId getImConversationId();
    /**
     * Get the item id.
     * @return The item id.
     */
    String getItemId();
}
