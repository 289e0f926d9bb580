package com.sonyericsson.conversations.conversation;

import android.util.LruCache;

import com.velnenor.jms.ImConversationId;

import java.util.Set;

/**
 * A work cache for conversations.
 */
public final class ConversationCache {

    /**
     * Cache size minimum.
     */
    private static final int CACHE_SIZE_MINIMUM = 200;

    /**
     * Cache size recent.
     */
    private static final int CACHE_SIZE_RECENT = 25;

    /**
     * The conversation cache, keyed by conversation key.
     */
    LruCache<String, Conversation> mConversationCache = new LruCache<>(CACHE_SIZE_MINIMUM);

    /**
     * The recent address cache.
     */
    LruCache<ConversationId, String> mRecentAddressCache = new LruCache<>(CACHE_SIZE_RECENT);

    /**
     * Creates the conversation cache.
     */
    ConversationCache() {
    }

    /**
     * Gets a conversation.
     *
     * @param conversationId The conversation id.
     * @return The conversation.
     */
    public final Conversation get(final String conversationId) {
        return mConversationCache.get(conversationId);
    }

    /**
     * Looks up a Conversation given a conversation id.
     *
     * @param conversationId The id.
     * @return A conversation or null.
     */
    final Conversation get(final ImConversationId conversationId) {
        // The none id is null, so returning early also keeps toString() from being called on null
        // below.
        if (conversationId == ConversationId.IM_CONVERSATION_ID_NONE) {
            return null;
        }
        // The snapshot is a copy, so the lookups in the loop can reorder the live cache while this
        // loop goes through the keys.
        Set<String> keys = mConversationCache.snapshot().keySet();
        for (String key : keys) {
            // The part of the key after its first ':' is compared, so "chat-group:X" matches an IM
            // id whose text is X.
            String storedId = key.substring(key.indexOf(':') + 1);
            if (conversationId.toString().equals(storedId)) {
                return get(key);
            }
        }
        return null;
    }

    /**
     * Looks up a Conversation given a thread id.
     *
     * @param threadId The thread id.
     * @return A conversation or null.
     */
    final Conversation get(final long threadId) {
        // Invalid thread id
        if (threadId == ConversationId.THREAD_ID_NONE) {
            return null;
        }
        Set<String> keys = mConversationCache.snapshot().keySet();
        for (String key : keys) {
            // This get counts as an access and moves each scanned entry to the most recent end of
            // the cache.
            Conversation conv = mConversationCache.get(key);
            if (conv != null && threadId == conv.getId().getThreadId()) {
                return get(key);
            }
        }
        return null;
    }

    /**
     * Clears the whole cache.
     */
    public final void clearAll() {
        mRecentAddressCache.evictAll();
        mConversationCache.evictAll();
    }

    /**
     * Removes a conversation from the cache.
     *
     * @param conversationId The conversation id of the conversation to be removed.
     * @return The removed conversation.
     */
    final Conversation remove(final ConversationId conversationId) {
        // The recent address cache is keyed by the id object and the conversation cache by its key
        // string, so each is removed with its own key.
        mRecentAddressCache.remove(conversationId);
        return mConversationCache.remove(conversationId.getKey());
    }
}
