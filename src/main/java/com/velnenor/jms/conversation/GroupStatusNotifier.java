/*
 * Carries one group-conversation status change and, when run, reports it to each listener in the
 * captured list in order. It calls onStatusChange with the same conversation id and status every
 * time. The raw list is cast to ImGroupConversationEventListener, so an element of another type
 * fails with ClassCastException during the loop.
 */
package com.velnenor.jms.conversation;

import com.velnenor.jms.ImGroupConversationId;

import java.util.List;

final class GroupStatusNotifier implements Runnable {

    final RcsEventHandler handler;
    final List listeners;
    final ImGroupConversationId conversationId;
    final ImConversationApi.ImGroupConversationStatus groupChatStatus;

    GroupStatusNotifier(RcsEventHandler handler, List listeners, ImGroupConversationId conversationId, ImConversationApi.ImGroupConversationStatus groupChatStatus) {
        this.handler = handler;
        this.listeners = listeners;
        this.conversationId = conversationId;
        this.groupChatStatus = groupChatStatus;
    }

    @Override
    public void run() {
        for (ImGroupConversationEventListener listener : (List<ImGroupConversationEventListener>)listeners) {
            listener.onStatusChange(conversationId, groupChatStatus);
        }
    }
}
