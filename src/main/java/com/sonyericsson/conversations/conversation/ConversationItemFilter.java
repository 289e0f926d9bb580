/*
 * Lets a caller-supplied rule mark conversation items as ones to skip.
 */
package com.sonyericsson.conversations.conversation;

public interface ConversationItemFilter {
    boolean shouldIgnoreConversationItem(ConversationItem item);
}
