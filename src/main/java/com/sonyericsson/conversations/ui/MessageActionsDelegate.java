package com.sonyericsson.conversations.ui;

import com.sonyericsson.conversations.ui.util.MessageActionsController;

/**
 * Allows a client to inject a {@link MessageActionsController}.
 */
public interface MessageActionsDelegate {
    /**
     * Sets the message actions controller.
     * @param controller the controller to be registered by a client.
     */
    void setMessageActionsController(MessageActionsController controller);
}
