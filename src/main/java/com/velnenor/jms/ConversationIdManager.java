/*
 * Maps rcs contact ids, im contact ids and group chat id strings to conversation id objects,
 * memoizing each mapping in its own LRU cache so repeated lookups return the same instance while
 * it stays cached. An rcs contact is first normalized through the ContactManager and then passed
 * through the im contact overload, so one miss can fill two caches. The two-argument overloads
 * choose a one-to-one id when the chat id matches the contact and a group id otherwise. All three
 * caches are emptied when the service disconnects or is disabled.
 */
package com.velnenor.jms;

import android.util.LruCache;

import com.garvivan.services.rcs.contact.ContactId;
import com.velnenor.jms.contact.ContactManager;
import com.velnenor.jms.contact.ImContactId;
import com.velnenor.jms.environment.ImEnvironmentApi;
import com.velnenor.jms.util.LogUtil;

public class ConversationIdManager {

    ContactManager mContactManager;
    /**
     * sizeOf returns 1, so the limit of 64 counts entries: the 65th distinct chat id evicts the
     * least recently used one.
     */
    private LruCache<String, ImGroupConversationId> mGroupConversationIdByRcsChatIdCache = new LruCache<String, ImGroupConversationId>(
            64) {
        @Override
        protected final int sizeOf(String key, ImGroupConversationId value) {
            return 1;
        }
    };

    /**
     * Limited to 128 entries by the same one-per-entry sizing, and filled only by the rcs contact
     * overload.
     */
    public LruCache<ContactId, ImOne2OneConversationId> mOne2OneConversationIdByRcsContactCache = new LruCache<ContactId, ImOne2OneConversationId>(
            128) {
        @Override
        protected final int sizeOf(ContactId key, ImOne2OneConversationId value) {
            return 1;
        }
    };

    public LruCache<ImContactId, ImOne2OneConversationId> mOne2OneConversationIdByContactCache = new LruCache<ImContactId, ImOne2OneConversationId>(
            128) {
        @Override
        protected final int sizeOf(ImContactId key, ImOne2OneConversationId value) {
            return 1;
        }
    };

    public ConversationIdManager(ContactManager contactManager) {
        mContactManager = contactManager;
    }

    /**
     * Returns the hit ratio of the supplied cache, i.e. 1.0 means all cache lookups were hits and
     * 0.0 means all lookups were misses.
     * 
     * @param cache The cache to check the hit ratio of.
     * @return Returns the ratio of requests for values that was found to the total amount of
     *         requests.
     */
    private static float getHitRatio(LruCache cache) {
        // Only called right after a miss, so the denominator is at least 1; for example 3 hits and
        // 1 miss give 3 / 4 = 0.75.
        return ((float)cache.hitCount()) / (cache.hitCount() + cache.missCount());
    }

    /**
     * Frees the cached conversation ids once the connection is lost.
     */
    public final void onConnectionStatusChange(ImEnvironmentApi.ConnectionStatus connectionStatus) {
        // Any other status, such as a connected one, keeps the cached ids.
        switch (connectionStatus) {
            case SERVICE_DISCONNECTED:
            case SERVICE_DISABLED:
                mGroupConversationIdByRcsChatIdCache.evictAll();
                mOne2OneConversationIdByRcsContactCache.evictAll();
                mOne2OneConversationIdByContactCache.evictAll();
                break;
            default:
                break;
        }
    }

    public final ImOne2OneConversationId asConversationId(ContactId rcsContact) {
        ImOne2OneConversationId conversationId = mOne2OneConversationIdByRcsContactCache
                .get(rcsContact);
        if (conversationId == null) {
            // On a miss the rcs contact is normalized by the contact manager and then run through
            // the im contact cache, so an id already cached under its im contact is reused rather
            // than recreated.
            ImContactId contactId = mContactManager.asContactId(rcsContact);
            conversationId = asConversationId(contactId);
            mOne2OneConversationIdByRcsContactCache.put(rcsContact, conversationId);
            if (LogUtil.DEBUG) {
                LogUtil.log("Cache miss for ").add(rcsContact).add(" (hitRatio ")
                        .add(getHitRatio(mOne2OneConversationIdByRcsContactCache))
                        .add(")").flushAsDebug();
            }
        }
        return conversationId;
    }

    public final ImOne2OneConversationId asConversationId(ImContactId id) {
        ImOne2OneConversationId conversationId = mOne2OneConversationIdByContactCache.get(id);
        if (conversationId == null) {
            // A new object is built only on a miss; after eviction a fresh instance is created,
            // which still compares equal through ImContactId's equality on the rcs contact.
            conversationId = new ImOne2OneConversationId(id);
            mOne2OneConversationIdByContactCache.put(id, conversationId);
            if (LogUtil.DEBUG) {
                LogUtil.log("Cache miss for ").add(id).add(" (hitRatio ")
                        .add(getHitRatio(mOne2OneConversationIdByContactCache)).add(")")
                        .flushAsDebug();
            }
        }
        return conversationId;
    }

    public final ImGroupConversationId asConversationId(String rcsGroupChatId) {
        ImGroupConversationId imGroupId = mGroupConversationIdByRcsChatIdCache.get(rcsGroupChatId);
        if (imGroupId == null) {
            imGroupId = new ImGroupConversationId(rcsGroupChatId);
            mGroupConversationIdByRcsChatIdCache.put(rcsGroupChatId, imGroupId);
            if (LogUtil.DEBUG) {
                LogUtil.log("Cache miss for ").add(rcsGroupChatId).add(" (hitRatio ")
                        .add(getHitRatio(mGroupConversationIdByRcsChatIdCache)).add(")")
                        .flushAsDebug();
            }
        }
        return imGroupId;
    }

    /**
     * Returns a one to one conversation id if the chat id equals the contact, otherwise a group
     * conversation id.
     */
    public final ImConversationId asConversationId(String chatId, String contact) {
        ImConversationId id;
        // Raw string comparison before any normalization: chat id "+4612" with contact "+4612"
        // yields a one-to-one id, while a differing chat id yields a group id keyed by that chat
        // id.
        if (chatId.equals(contact)) {
            id = asConversationId(mContactManager.asContactId(contact));
        } else {
            id = asConversationId(chatId);
        }
        return id;
    }

    /**
     * Returns a one to one conversation id if the chat id equals the contact, otherwise a group
     * conversation id.
     */
    public final ImConversationId asConversationId(String chatId, ImContactId contactId) {
        ImConversationId id;
        // Compares against the contact's string form, which ImContactId takes from its rcs contact
        // id.
        if (contactId.toString().equals(chatId)) {
            id = asConversationId(contactId);
        } else {
            id = asConversationId(chatId);
        }
        return id;
    }
}
