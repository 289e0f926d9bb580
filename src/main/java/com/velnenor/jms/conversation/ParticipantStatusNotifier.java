/*
 * Carries one participant status update for a group conversation and, when run, reports it to each
 * listener in list order. Each listener's onStatusUpdate receives the conversation id, the
 * participant and the new status. The raw list is cast to ImGroupParticipantEventListener, so an
 * element of any other type makes the loop throw ClassCastException.
 */
package com.velnenor.jms.conversation;

import com.velnenor.jms.ImGroupConversationId;
import com.velnenor.jms.contact.ImContactId;

import java.util.List;

final class ParticipantStatusNotifier implements Runnable {

    final RcsEventHandler handler;
    final List listeners;
    final ImGroupConversationId conversationId;
    final ImContactId participant;
    final ImConversationApi.ImParticipantStatus participantStatus;

    ParticipantStatusNotifier(RcsEventHandler handler, List listeners, ImGroupConversationId conversationId,
            ImContactId participant, ImConversationApi.ImParticipantStatus participantStatus) {
        this.handler = handler;
        this.listeners = listeners;
        this.conversationId = conversationId;
        this.participant = participant;
        this.participantStatus = participantStatus;
    }

    @Override
    public void run() {
        for (ImGroupParticipantEventListener listener : (List<ImGroupParticipantEventListener>)listeners) {
            listener.onStatusUpdate(conversationId, participant, participantStatus);
        }
    }
}
