/*
 * Carries one composing status for a one-to-one conversation and, when run, reports it to each
 * listener in the captured list in order. The one-to-one conversation id is passed as both the
 * first and the second argument of onComposingEventUpdate. Elements of the raw list must be
 * ImComposeEventListener instances for the cast loop to succeed.
 */
package com.velnenor.jms.conversation;

import com.velnenor.jms.ImOne2OneConversationId;

import java.util.List;

final class One2OneComposingNotifier implements Runnable {

    final RcsEventHandler handler;
    final List listeners;
    final ImOne2OneConversationId conversationId;
    final ImComposeEventListener.ImComposingStatus composingStatus;

    One2OneComposingNotifier(RcsEventHandler handler, List listeners, ImOne2OneConversationId conversationId,
            ImComposeEventListener.ImComposingStatus composingStatus) {
        this.handler = handler;
        this.listeners = listeners;
        this.conversationId = conversationId;
        this.composingStatus = composingStatus;
    }

    @Override
    public void run() {
        for (ImComposeEventListener listener : (List<ImComposeEventListener>)listeners) {
            listener.onComposingEventUpdate(conversationId, conversationId, composingStatus);
        }
    }
}
