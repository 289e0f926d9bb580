package com.velnenor.jms.conversation;

import com.velnenor.jms.ImGroupConversationId;

/**
 * Internal interface for group conversation events, like state change
 */
public interface ImGroupConversationEventListener extends ImConversationEventListener {

  /**
   * Callback for changed status in a One to Many Conversation
   *
   * @param imGroupConversationId  The imGroupConversationId for the conversation
   * @param imGroupConversationStatus The new status
   */
  void onStatusChange (
      ImGroupConversationId imGroupConversationId,
      ImConversationApi.ImGroupConversationStatus imGroupConversationStatus);

}
