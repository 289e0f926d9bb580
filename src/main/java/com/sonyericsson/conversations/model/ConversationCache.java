/*
 * Keeps one static, thread-safe map from thread id to a soft reference to its Conversation, shared
 * by every caller in the process; the garbage collector may clear any referent under memory
 * pressure.
 */
package com.sonyericsson.conversations.model;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ConversationCache {

    private static ConcurrentHashMap<Long, SoftReference<Conversation>> sConversationMap
            = new ConcurrentHashMap<Long, SoftReference<Conversation>>();

    public static Conversation get(long threadId) {
        // Null for an id never stored, or for one whose Conversation the collector has already
        // cleared, so a caller must be ready to rebuild it.
        SoftReference<Conversation> sr = sConversationMap.get(threadId);
        return (sr != null) ? sr.get() : null;
    }

    public static void put(Conversation conversation) {
        SoftReference<Conversation> conversationRef = new SoftReference<Conversation>(conversation);
        // Keyed by the conversation's own thread id, replacing any earlier entry for that id.
        sConversationMap.put(conversation.getThreadId(), conversationRef);
    }

    public static void clear() {
        sConversationMap.clear();
    }

    public static void delete(Long threadId) {
        if (sConversationMap.containsKey(threadId)) {
            sConversationMap.remove(threadId);
        }
    }

    public static void delete(ArrayList<Long> threadIds) {
        for (Long threadId : threadIds) {
            if (sConversationMap.containsKey(threadId)) {
                sConversationMap.remove(threadId);
            }
        }
    }

}
