/*
 * Builds, caches and looks up Conversation objects from telephony thread ids, IM conversation ids
 * and participant lists. It also keeps per-conversation properties such as the mute and block
 * flags. Each lookup checks ConversationCache first. On a miss, participants are read from the
 * mms-sms content providers or the IM conversation API, and an IM one-to-one id is derived when
 * RCS-e is configured and there is one participant. createNewCachedConversation then stores the
 * result. A provisioning listener, registered in the constructor and removed by cleanup, clears
 * the cache and rebuilds the last opened conversation. Properties are cached in a synchronized map
 * and written through to the properties manager.
 */
package com.sonyericsson.conversations.conversation;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.LruCache;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.model.AttachmentSummary;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.ui.UiConfig;
import com.sonyericsson.conversations.util.CanonicalAddressesUtil;
import com.sonyericsson.conversations.util.ParticipantUtils;
import com.sonyericsson.provider.TelephonyExtra;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.proxy.ProxyManager;
import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.ImGroupConversationId;
import com.velnenor.jms.ImOne2OneConversationId;
import com.velnenor.jms.contact.ImContactApi;
import com.velnenor.jms.contact.ImContactId;
import com.velnenor.jms.conversation.ImConversationApi;
import com.velnenor.jms.exception.ImServiceException;
import com.velnenor.jms.setting.ImProvisioningChangeListener;
import com.velnenor.jms.setting.ImSettingApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class responsible for handling connection with {@link ConversationCache}
 * {@link ConversationPropertiesManager} and {@link ImSettingApi}
 */
public final class ConversationManager {
    /**
     * Gates the debug-level logging in this class.
     */
    private static final boolean DEBUG = LogUtil.DEBUG_LOG;

    /**
     * The last opened conversation.
     */
    public ConversationId mLastOpenedConversationId = GenericConversationId.CONVERSATION_ID_NONE;

    /**
     * To be set when a conversation view is visible or not
     */
    public boolean mConversationVisibility;

    /**
     * Conversation properties cached by conversation key
     */
    public Map<String, ConversationProperties> mConversationsProperties;

    /**
     * Cache of conversations
     */
    public ConversationCache mConversationCache;

    /**
     * Will hold attachment summary of a conversation having conversation id as key
     */
    public LruCache<String, AttachmentSummary> mAttachmentSummaryCache;

    /**
     * Will hold threadId Information indexed by thread id
     */
    private LruCache<Long, ThreadIdInfo> mThreadIdInfoCache;

    /**
     * The setting api used to identify provisioning changes.
     */
    private ImSettingApi mImSettingApi;

    /**
     * Used for every content resolver query and for thread id creation through the telephony
     * proxy.
     */
    final Context mContext;

    // Listens to RCS-e provisioning changes to clear the cache.
    private ImProvisioningChangeListener mImProvisioningChangeListener = new
            ImProvisioningChangeListener() {
                // Runs when provisioning data changes. Cached conversations may carry IM ids that
                // no longer match the RCS-e state, so all of them are dropped and rebuilt.
                @Override
                public void onProvisioningDataChanged() {
                    // Clearing first makes the following reuseOrCreateConversation miss the cache,
                    // so it builds and caches a fresh conversation.
                    ConversationManager.this.mConversationCache.clearAll();

                    if (mLastOpenedConversationId != null) {
                        Conversation conversation = reuseOrCreateConversation(
                                mLastOpenedConversationId);
                        mLastOpenedConversationId = conversation.getId();
                    }

                    // Reloads all conversation items.
                    ApiHolder.getApis().getConversationItemManager().reloadAllConversationItems();
                }
            };

    /**
     * Creates a ConversationManager with an IM setting api object for listening on
     * configuration updates.
     *
     * @param context The Context.
     * @param setting The ImSettingApi object
     */
    public ConversationManager(Context context, ImSettingApi setting) {
        // With a null setting no listener is registered, and cleanup then does nothing.
        mContext = context;
        mConversationsProperties = Collections.synchronizedMap(
                new HashMap<String, ConversationProperties>());
        mAttachmentSummaryCache = new LruCache<String, AttachmentSummary>(100);
        mConversationCache = new ConversationCache();
        mThreadIdInfoCache = new LruCache<Long, ThreadIdInfo>(100);

        if (setting != null) {
            mImSettingApi = setting;
            setting.registerProvisioningChangeListener(mImProvisioningChangeListener);
        }
    }

    public void cleanup() {
        // Call this when the manager is no longer used, so the setting api stops calling back into
        // this instance.
        if (mImSettingApi != null) {
            mImSettingApi.unregisterProvisioningChangeListener(mImProvisioningChangeListener);
        }
    }

    public Conversation createNewCachedConversation(long threadId, ImConversationId imConvId,
                                                    List<Participant> participants) {
        // The conversation is always returned, but it is cached only when its type is not
        // NO_CONVERSATION and its key is not "invalid-conversation-id".
        ConversationId conversationId = GenericConversationId.fromThreadIdAndImConversationId
                (threadId, imConvId);
        Conversation newConversation = new Conversation(conversationId, participants);
        if (newConversation.getId().getType() != ConversationId.Type.NO_CONVERSATION) {
            ConversationId newConversationId = newConversation.getId();
            if (!newConversationId.getKey().equals("invalid-conversation-id")) {
                mConversationCache.mConversationCache.put(newConversationId.getKey(),
                        newConversation);
            }
            // Remember the address of one2one conversations
            List<Participant> conversationParticipants = newConversation.getParticipants();
            // For a single participant, the address is remembered under the id. This happens even
            // when the key is the invalid one and the conversation itself was not cached.
            if (conversationParticipants.size() == 1) {
                String address = conversationParticipants.get(0).getAddress();
                if (address != null) {
                    mConversationCache.mRecentAddressCache.put(newConversationId, address);
                }
            }
        }
        return newConversation;
    }

    public static List<Participant> getParticipants(Context context, String recipientIds) {
        List<Participant> participants = new ArrayList<Participant>();
        // recipientIds is a space-separated list of canonical address ids. Null or empty input
        // returns an empty list without a query.
        if (!TextUtils.isEmpty(recipientIds)) {
            String[] recipientIdString = recipientIds.split(" ");
            Uri uri;
            String selection = null;
            // Several ids are fetched in one query with an IN selection; for example "3 7" gives
            // "_id IN (3,7)". A single id uses the per-id canonical-address uri with no selection.
            if (recipientIdString.length > 1) {
                uri = Uri.parse("content://mms-sms/canonical-addresses/");
                StringBuilder sb = new StringBuilder();
                for (String rid : recipientIdString) {
                    sb.append(rid + ",");
                }
                // Drops the trailing comma left by the loop.
                sb.deleteCharAt(sb.length() - 1);
                selection = "_id" + " IN" + " (" + sb + ")";
            } else {
                uri = Uri.parse("content://mms-sms/canonical-address/"
                        + recipientIdString[0]);
            }
            Cursor cursor = context.getContentResolver().query(uri, null,
                    selection, null, null);
            if (cursor != null) {
                try {
                    int address = cursor
                            .getColumnIndex("address");
                    // Rows whose address is null are skipped, so the result can be shorter than
                    // the id list.
                    while (cursor.moveToNext()) {
                        String stringAddress = cursor.getString(address);
                        if (stringAddress != null) {
                            participants.add(new Participant(stringAddress));
                        } else if (DEBUG) {
                            LogUtil.log("null canonical-address, id = ").add(
                                    cursor.getColumnIndex("_id")).flushAsDebug();
                        }
                    }
                } finally {
                    cursor.close();
                }
            } else {
                // A null cursor is reported, and the method still returns the empty list.
                ErrorUtil.handleUnsupportedCase("Fail on create cursor to get participants");
            }
        }
        return participants;
    }

    /**
     * Gets the participants of a thread
     *
     * @param threadId the thread id
     * @return List<Participant> return value
     */
    public List<Participant> getParticipantsFromThreadId(long threadId) {
        // -1 marks "no thread", so no query is made.
        if (-1L == threadId) {
            return new ArrayList<Participant>();
        }
        Cursor cursor = null;
        try {
            // Reads the space-separated recipient ids stored on the thread row.
            cursor = mContext.getContentResolver().query(
                    TelephonyExtra.SIMPLE_THREADS_CONTENT_URI,
                    new String[]{
                            "recipient_ids"
                    }, "_id = " + threadId, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String recipientId = cursor.getString(cursor
                        .getColumnIndex("recipient_ids"));
                String[] recipientIdsList = recipientId.split(" ");
                // Several ids are resolved row by row through getParticipants. A single id is
                // resolved through CanonicalAddressesUtil and yields one participant, or none when
                // the address is empty.
                if (recipientIdsList.length != 1) {
                    return getParticipants(mContext, recipientId);
                } else {
                    String address = CanonicalAddressesUtil.getAddressesForRecipientIds(mContext,
                            recipientId);
                    if (!TextUtils.isEmpty(address)) {
                        List<Participant> partipants = new ArrayList<Participant>(1);
                        partipants.add(new Participant(address));
                        return partipants;
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached when the thread row is missing or the single address is empty.
        return new ArrayList<Participant>();
    }

    /**
     * Gets the thread id from one2one participant address, even if no conversation exists.
     *
     * @param phoneNumber the phone number
     * @return long return value
     */
    public long getThreadIdFromOne2OneParticipantAddress(final String phoneNumber) {
        long threadId = -1;
        // Try-with-resources closes the cursor, and skips the close when the query returned null.
        try (Cursor cursor = mContext.getContentResolver().query(Telephony.Threads.CONTENT_URI,
                new String[]{"thread_id"}, "address" + "=? ",
                new String[]{phoneNumber}, null)) {
            // Only the first matching row is used. With no match, -1 is returned and no thread is
            // created.
            if (cursor != null && cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex("thread_id");
                return cursor.getLong(idIndex);
            }
        }
        return threadId;
    }

    private static ImConversationId createImConversationIdIfRcseConfigured(
            List<Participant> participants) {
        // An IM one-to-one id is produced only when RCS-e is configured, there is exactly one
        // participant, and the address is a valid uri or number. Group participant lists therefore
        // never get an IM id here.
        if (UiConfig.isRcseConfigured() && participants.size() == 1) {
            String participantAddress = participants.get(0).getAddress();
            ImContactApi contactApi = ApiHolder.getApis().getImContactApi();

            if (ParticipantUtils.isValidUriOrNumber(participantAddress)) {
                ImContactId contactId = contactApi.asContactId(participantAddress);
                ImConversationApi imConvApi = ApiHolder.getApis().getImConversationApi();
                return imConvApi.asOne2OneConversationId(contactId);
            }
        }
        return ConversationId.IM_CONVERSATION_ID_NONE;
    }

    public static Conversation createEmptyConversation(ConversationId conversationId) {
        // Builds a conversation with no participants and does not cache it.
        return new Conversation(conversationId, new ArrayList<Participant>(0));
    }

    public Conversation createConversationFromParticipants(List<Participant> participants) {
        // Null or empty input gives an uncached conversation with thread id -1 and no IM id.
        if (participants == null || participants.isEmpty()) {
            return new Conversation(
                    GenericConversationId
                            .fromThreadIdAndImConversationId(-1L,
                                    ConversationId.IM_CONVERSATION_ID_NONE), new ArrayList<
                    Participant
                    >());
        }

        // A set removes duplicate addresses before the telephony proxy finds or creates the thread
        // for them.
        Set<String> addresses = new HashSet<String>(participants.size());
        for (Participant item : participants) {
            addresses.add(item.getAddress());
        }
        long threadId = ProxyManager.ProxyServiceHolder.INSTANCE.getTelephonyProviderProxy()
                .getOrCreateThreadId(mContext, addresses);
        ImConversationId imConversationId = createImConversationIdIfRcseConfigured(participants);
        return createNewCachedConversation(threadId, imConversationId, participants);
    }

    /**
     * Reusing the Conversation creation utilities, but correctly handles inheriting cached
     * Conversations
     */
    public Conversation reuseOrCreateConversation(long threadId) {
        // Looks up by thread id. On a miss, participants are read from the thread row, and an IM
        // id is derived when there is exactly one participant.
        Conversation result = mConversationCache.get(threadId);

        if (result == null) {
            // Not in cache create it.
            List<Participant> participants = getParticipantsFromThreadId(threadId);
            ImConversationId imConversationId =
                    createImConversationIdIfRcseConfigured(participants);
            result = createNewCachedConversation(threadId, imConversationId, participants);
        }

        return result;
    }

    /**
     * Reusing the Conversation creation utilities, but correctly handles inheriting cached
     * Conversations
     */
    public Conversation reuseOrCreateConversation(ImGroupConversationId groupConversationId) {
        // Group conversations get thread id -1 and carry the group id as their IM id.
        Conversation result = mConversationCache.get(groupConversationId);
        if (result == null) {
            List<Participant> participants = null;
            try {
                participants = getImGroupConversationParticipants(groupConversationId);
                result = createNewCachedConversation(-1L,
                        groupConversationId, participants);
            } catch (ImServiceException e) {
                // If the IM service fails, an uncached conversation with no participants is
                // returned, so a later call tries again.
                participants = new ArrayList<Participant>();
                LogUtil.log("Unable to get participants for ImGroupConversationId ").add(
                        groupConversationId).flushAsError(e);
                result = new Conversation(GenericConversationId
                        .fromThreadIdAndImConversationId(-1L,
                                groupConversationId),
                        participants);
            }
        }

        return result;
    }

    /**
     * Gets the participants of the given IM group conversation that are queued, inviting,
     * invited, connected or disconnected.
     */
    public static List<Participant> getImGroupConversationParticipants(
            ImGroupConversationId groupConversationId)
            throws ImServiceException {
        // Only participants in the listed statuses are kept, and each one's address is the contact
        // id's string form. Participants in any other status are left out.
        List<Participant> result = new ArrayList<Participant>();
        ImConversationApi conversationApi = ApiHolder.getApis().getImConversationApi();
        Map<ImContactId, ImConversationApi.ImParticipantStatus> participants =
                conversationApi.getParticipants(groupConversationId);
        Iterator<Map.Entry<ImContactId, ImConversationApi.ImParticipantStatus>> iterator
                = participants.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ImContactId, ImConversationApi.ImParticipantStatus> imParticipantStatusEntry =
                    iterator.next();
            switch (imParticipantStatusEntry.getValue()) {
                case DISCONNECTED:
                case CONNECTED:
                case INVITED:
                case INVITING:
                case INVITE_QUEUED:
                    result.add(new Participant(imParticipantStatusEntry.getKey().toString()));
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    public Conversation reuseOrCreateConversation(long threadId,
                                                 ImOne2OneConversationId one2oneConversationId) {
        // Looks up by IM id first, then by thread id. A thread-cached entry that already carries
        // an IM id, compared by reference with IM_CONVERSATION_ID_NONE, is returned as it is. An
        // entry without an IM id is removed, so the new one carrying both ids takes its place.
        Conversation result = mConversationCache.get(one2oneConversationId);
        if (result == null) {
            Conversation conversationWithThreadId = mConversationCache.get(threadId);
            if (conversationWithThreadId != null) {
                // Check if there exist a valid ImConversationId in the conversation
                ConversationId conversationId = conversationWithThreadId.getId();
                ImConversationId imConversationId = conversationId.getImConversationId();
                if (imConversationId != ConversationId.IM_CONVERSATION_ID_NONE) {
                    return conversationWithThreadId;
                } else {
                    mConversationCache.remove(conversationId);
                }
            }
            List<Participant> participants = getParticipantsFromThreadId(threadId);
            result = createNewCachedConversation(threadId, one2oneConversationId, participants);
        }

        return result;

    }

    /**
     * Reuse a cached Conversation or create one
     */
    public Conversation reuseOrCreateConversation(long threadId, String address) {
        // The string is passed to getParticipants, so it is read as space-separated canonical
        // address ids. The resulting conversation never has an IM id.
        Conversation result = mConversationCache.get(threadId);
        if (result == null) {
            List<Participant> participants = getParticipants(mContext, address);
            result = createNewCachedConversation(threadId, ConversationId.IM_CONVERSATION_ID_NONE,
                    participants);
        }

        return result;
    }

    public Conversation reuseOrCreateConversation(long threadId, List<Participant> participants) {
        // Like the thread-id-only variant, but the caller supplies the participants, so the
        // provider is not queried.
        Conversation result = mConversationCache.get(threadId);
        if (result == null) {
            // Not in cache create it.
            ImConversationId imConversationId =
                    createImConversationIdIfRcseConfigured(participants);
            result = createNewCachedConversation(threadId, imConversationId, participants);
        }

        return result;
    }

    public Conversation reuseOrCreateConversation(ConversationId conversationId) {
        // On a cache miss, the id type selects the builder. A one-to-one id without a thread looks
        // the thread up by address. An unsupported type is reported, and null is returned.
        Conversation result = mConversationCache.get(conversationId.getKey());

        if (result == null) {
            switch (conversationId.getType()) {
                case XMS_CONVERSATION:
                    result = reuseOrCreateConversation(conversationId.getThreadId());
                    break;
                case JOYN_GROUP_CONVERSATION:
                    ImConversationId imConvGroupId = conversationId.getImConversationId();
                    result = reuseOrCreateConversation(imConvGroupId.asGroupId());
                    break;
                case XMS_AND_JOYN_ONE2ONE_CONVERSATION:
                    if (conversationId.getThreadId() == -1L) {
                        ImConversationId imConv = conversationId.getImConversationId();
                        result = reuseOrCreateConversationAndGetThreadId(imConv.asOne2OneId());
                    } else {
                        ImConversationId imConvOne2OneId = conversationId.getImConversationId();
                        long threadId = conversationId.getThreadId();
                        result = reuseOrCreateConversation(threadId,
                                imConvOne2OneId.asOne2OneId());
                    }
                    break;
                case NO_CONVERSATION:
                    result = createEmptyConversation(conversationId);
                    break;
                default: {
                    ErrorUtil.handleUnsupportedCase(
                            "Failed to create conversation from conversation id: "
                                    + conversationId.toString());
                    result = null;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * If the One2one participant belongs to an existing conversation the existing conversation will
     * be used otherwise a new conversation is created
     *
     * @param imConversationId - conversation id
     * @return conversation - the conversation
     */
    public Conversation reuseOrCreateConversationAndGetThreadId(
            ImOne2OneConversationId imConversationId) {
        // The IM id's string form serves as both the participant address and the thread lookup
        // key. If no thread exists the thread id stays -1, because this method does not create a
        // thread.
        Conversation result = mConversationCache.get(imConversationId);
        if (result != null) {
            return result;
        } else {
            List<Participant> participant = new ArrayList<Participant>();
            participant.add(new Participant(imConversationId.toString()));
            long threadId = getThreadIdFromOne2OneParticipantAddress(imConversationId.toString());
            result = createNewCachedConversation(threadId, imConversationId, participant);
        }
        return result;
    }

    /**
     * If the participant belongs to an existing conversation the existing conversation will be used
     * otherwise a new conversation is created
     *
     * @param participant - participant
     * @return conversation - the conversation
     */
    public Conversation reuseOrCreateConversationAndGetOrCreateThreadId(
            ImOne2OneConversationId imConversationId, Participant participant) {
        // A cached entry is reused only if it has a thread id. Otherwise it is removed and rebuilt
        // with a thread id that the telephony proxy finds or creates from the participant's
        // address.
        Conversation result = mConversationCache.get(imConversationId);
        if (result != null) {
            // Check if there exist a valid thread id in the conversation
            long threadIdFromConversationId = result.getId().getThreadId();
            if (threadIdFromConversationId != -1L) {
                return result;
            } else {
                mConversationCache.remove(result.getId());
            }
        }

        long threadId = ProxyManager.ProxyServiceHolder.INSTANCE.getTelephonyProviderProxy()
                .getOrCreateThreadId(mContext, participant.getAddress());
        List<Participant> participants = new ArrayList<Participant>();
        participants.add(participant);
        result = createNewCachedConversation(threadId, imConversationId, participants);
        return result;
    }

    /**
     * If the participant belongs to an existing conversation the existing conversation will be used
     * otherwise a new conversation is created
     *
     * @param participant - participant
     * @return conversation - the conversation
     */
    public Conversation reuseOrCreateConversationAndGetThreadId(Participant participant) {
        // The thread id is resolved from the address before the cache is consulted, so the cache
        // is always searched by thread id.
        long threadId = getThreadIdFromOne2OneParticipantAddress(participant.getAddress());
        Conversation result = mConversationCache.get(threadId);
        if (result != null) {
            return result;
        } else {
            List<Participant> participants = new ArrayList<Participant>();
            participants.add(participant);
            ImConversationId imConversationId =
                    createImConversationIdIfRcseConfigured(participants);
            result = createNewCachedConversation(threadId, imConversationId, participants);
        }
        return result;
    }

    /**
     * Returns null on a miss and never builds a conversation.
     */
    public Conversation getCachedConversation(ConversationId conversationId) {
        return mConversationCache.get(conversationId.getKey());
    }

    public Conversation removeConversationFromCache(ConversationId conversationId) {
        return mConversationCache.remove(conversationId);
    }

    public void removeConversationFromCache(List<ConversationId> conversationIds) {
        // Holding the inner map's lock for the whole loop applies all removals as one step,
        // relative to other code that synchronizes on the same map.
        synchronized (mConversationCache.mConversationCache) {
            for (ConversationId conversationId : conversationIds) {
                mConversationCache.remove(conversationId);
            }
        }
    }

    public ConversationProperties getConversationProperties(ConversationId conversationId) {
        // On a miss, the stored properties are loaded, or a default (not muted, not blocked) is
        // created. Either result is cached, so the properties manager is asked only once per key.
        // The default is not persisted until one of the setters writes it.
        ConversationProperties properties = mConversationsProperties.get(conversationId.getKey());
        if (properties != null) {
            return properties;
        }

        // Not in cache, ask the properties manager...
        properties = ApiHolder.getApis().getConversationPropertiesManager()
                .getProperties(conversationId);
        if (properties == null) {
            // Not found, create default...
            properties = new ConversationProperties(conversationId);
        }
        mConversationsProperties.put(conversationId.getKey(), properties);

        return properties;
    }

    public boolean isGroupChatMuted(ConversationId conversationId) {
        if (DEBUG) {
            LogUtil.log("conversationId: ").add(conversationId).flushAsDebug();
        }

        // A miss creates and caches default properties, so unknown conversations read as not
        // muted.
        return getConversationProperties(conversationId).mIsMuted;
    }

    public void setConversationIsMuted(ConversationId conversationId, boolean isMuted) {
        ConversationProperties conversationProperties = getConversationProperties(conversationId);

        // Changes the cached instance in place, then writes it through.
        conversationProperties.mIsMuted = isMuted;

        updateConversationProperties(conversationProperties);
    }

    public void setConversationBlocked(ConversationId conversationId, boolean isBlocked) {
        ConversationProperties conversationProperties = getConversationProperties(conversationId);

        conversationProperties.mIsBlocked = isBlocked;

        updateConversationProperties(conversationProperties);
    }

    /**
     * A private method that updates the cache and the properties manager with updated
     * conversation properties.
     *
     * @param conversationProperties The ConversationProperties object to update
     */
    private void updateConversationProperties(ConversationProperties conversationProperties) {
        // Keeps the map entry pointing at this instance before persisting it, so reads see the
        // same object that was stored.
        mConversationsProperties.put(
                conversationProperties.mConversationId.getKey(),
                conversationProperties);

        ApiHolder.getApis().getConversationPropertiesManager().replaceProperties(
                conversationProperties);
    }

    /**
     * Check if thread id is one or multiple participants
     *
     * @param threadId - the thread id
     * @return threadIdInfo - the thread id information
     */
    final ThreadIdInfo getThreadIdInfoFromThreadId(long threadId) {
        // A miss queries the thread's recipient ids. isRecipientIds is true when there is more
        // than one id, so "4 9" gives true and "4" gives false. The address is resolved for all
        // ids, and only a non-empty result is cached and returned. A missing row or an empty
        // address returns null.
        ThreadIdInfo threadIdInfo = mThreadIdInfoCache.get(threadId);

        if (threadIdInfo != null) {
            return threadIdInfo;
        }

        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(
                    TelephonyExtra.SIMPLE_THREADS_CONTENT_URI,
                    new String[]{"recipient_ids"}, "_id = " + threadId,
                    null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String recipientId = cursor.getString(cursor.getColumnIndex("recipient_ids"));
                boolean isRecipientIds = (recipientId.split(" ").length != 1);
                String address = CanonicalAddressesUtil.getAddressesForRecipientIds(mContext,
                        recipientId);
                if (!TextUtils.isEmpty(address)) {
                    threadIdInfo = new ThreadIdInfo(address, isRecipientIds, threadId);
                    mThreadIdInfoCache.put(threadId, threadIdInfo);
                    return threadIdInfo;
                } else {
                    return null;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
