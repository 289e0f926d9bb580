package com.velnenor.jms.conversation;

/**
 * Common supertype, so that differing listener kinds share one register and unregister pair.
 */
public interface ImConversationEventListener {
    // Marker interface for the specific subinterfaces
}
