package com.velnenor.conversations.espresso;

/**
 * Idling resource for Conversations.
 */
public abstract class IdlingConversationsResource {
}
