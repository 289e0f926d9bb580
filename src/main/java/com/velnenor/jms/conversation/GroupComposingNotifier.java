/*
 * Delivers one group-chat composing update to a batch of listeners when run. The constructor
 * captures the conversation, the composing contact and the status. run() then calls
 * onComposingEventUpdate on each listener in list order with those three values.
 */
package com.velnenor.jms.conversation;

import com.velnenor.jms.ImGroupConversationId;
import com.velnenor.jms.contact.ImContactId;

import java.util.List;

final class GroupComposingNotifier implements Runnable {

    final RcsEventHandler handler;
    /**
     * This is a raw list. Every element must be an ImComposeEventListener, or the cast loop in
     * run() throws ClassCastException when it reaches that element.
     */
    final List listeners;
    final ImGroupConversationId conversationId;
    final ImContactId contactId;
    final ImComposeEventListener.ImComposingStatus composingStatus;

    GroupComposingNotifier(RcsEventHandler handler, List listeners, ImGroupConversationId conversationId, ImContactId contactId,
            ImComposeEventListener.ImComposingStatus composingStatus) {
        this.handler = handler;
        this.listeners = listeners;
        this.conversationId = conversationId;
        this.contactId = contactId;
        this.composingStatus = composingStatus;
    }

    @Override
    public void run() {
        for (ImComposeEventListener listener : (List<ImComposeEventListener>)listeners) {
            listener.onComposingEventUpdate(conversationId, contactId, composingStatus);
        }
    }
}
