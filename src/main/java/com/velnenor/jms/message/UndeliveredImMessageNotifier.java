/*
 * Runnable posted to the callback handler by RcsMessageEventHandler.handleUndeliveredMessages.
 * When run, it tells each listener in the stored list that the one-to-one conversation has
 * undelivered IM user messages.
 */
package com.velnenor.jms.message;

import com.velnenor.jms.ImOne2OneConversationId;

import java.util.List;

/**
 * Notifies listeners that undelivered IM user messages were detected in a conversation.
 */
public final class UndeliveredImMessageNotifier implements Runnable {
    final ImOne2OneConversationId conversationId;
    final List listeners;
    final RcsMessageEventHandler handler;

    public UndeliveredImMessageNotifier(RcsMessageEventHandler handler, List listeners,
            ImOne2OneConversationId conversationId) {
        this.handler = handler;
        this.listeners = listeners;
        this.conversationId = conversationId;
    }

    @Override
    public void run() {
        // The raw list is cast during iteration, so any element that is not an
        // ImUndeliveredMessageEventListener throws ClassCastException partway through the loop.
        for (ImUndeliveredMessageEventListener listener : ((Iterable<ImUndeliveredMessageEventListener>)
                this.listeners)) {
            listener.onUndeliveredImUserMessagesDetected(this.conversationId);
        }
    }
}
