package com.velnenor.jms.conversation;

import com.velnenor.jms.ImGroupConversationId;
import com.velnenor.jms.contact.ImContactId;

/**
 * Internal interface for conversation events with participant status
 */
public interface ImGroupParticipantEventListener extends ImConversationEventListener {

  /**
   * Called when participant status is updated
   *
   * @param imGroupConversationId  The conversation Id
   * @param imContactId The contact Id
   * @param imParticipantStatus The Participant status enum
   */
  void onStatusUpdate (
      ImGroupConversationId imGroupConversationId, ImContactId imContactId,
      ImConversationApi.ImParticipantStatus imParticipantStatus);
}
