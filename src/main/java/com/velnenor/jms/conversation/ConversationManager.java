/*
 * Adapts the IM conversation API onto an RCS chat service and an RCS file transfer service. Each
 * operation turns IM conversation or contact ids into RCS contact ids or chat id strings, calls
 * the RCS service, and rethrows each RCS checked exception as its IM counterpart. Operations that
 * send, read or clear messages then call onContentProviderChange on the conversation or message
 * storage managers, but only after the RCS call has returned without throwing. Conversation
 * listings, subjects, content observers and the fallback participant list come from
 * ConversationStorageManager. A synchronized set of conversation event listeners is shared between
 * registration and the typed lookup that the service uses internally.
 */
package com.velnenor.jms.conversation;

import android.database.ContentObserver;
import android.net.Uri;

import com.garvivan.services.rcs.RcsGenericException;
import com.garvivan.services.rcs.RcsMaxAllowedSessionLimitReachedException;
import com.garvivan.services.rcs.RcsPermissionDeniedException;
import com.garvivan.services.rcs.RcsPersistentStorageException;
import com.garvivan.services.rcs.RcsServiceNotAvailableException;
import com.garvivan.services.rcs.RcsServiceNotRegisteredException;
import com.garvivan.services.rcs.chat.ChatService;
import com.garvivan.services.rcs.chat.GroupChat;
import com.garvivan.services.rcs.chat.OneToOneChat;
import com.garvivan.services.rcs.contact.ContactId;
import com.garvivan.services.rcs.filetransfer.FileTransfer;
import com.garvivan.services.rcs.filetransfer.FileTransferService;
import com.velnenor.jms.ConversationIdManager;
import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.ImGroupConversationId;
import com.velnenor.jms.ImOne2OneConversationId;
import com.velnenor.jms.contact.ContactManager;
import com.velnenor.jms.contact.ImContactId;
import com.velnenor.jms.exception.ImGenericException;
import com.velnenor.jms.exception.ImMaxAllowedSessionLimitReachedException;
import com.velnenor.jms.exception.ImPermissionDeniedException;
import com.velnenor.jms.exception.ImPersistentStorageException;
import com.velnenor.jms.exception.ImServiceNotAvailableException;
import com.velnenor.jms.exception.ImServiceNotRegisteredException;
import com.velnenor.jms.message.MessageStorageManager;
import com.velnenor.jms.setting.SettingManager;
import com.velnenor.jms.util.ErrorUtil;
import com.velnenor.jms.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An implementation mapping RCS ChatService to IM service access.
 */
public final class ConversationManager implements ImConversationApi {

    /**
     * Assigned once in the constructor; no method shown here reads it.
     */
    private SettingManager mSettingManager;
    public MessageStorageManager mMessageStorageManager;
    public ConversationStorageManager mConversationStorageManager;
    public ContactManager mContactManager;
    public ConversationIdManager mConversationIdManager;
    /**
     * Handles chats, messages, composing state and delivery expiration; file operations use
     * mRcsFileTransferService instead.
     */
    public ChatService mRcsChatService;
    public FileTransferService mRcsFileTransferService;

    /**
     * Wrapped by Collections.synchronizedSet, so single add and remove calls are atomic, but
     * iterating over it requires holding the set's own monitor, as getConversationEventListeners
     * does. Because it is a set, registering the same listener twice keeps one entry.
     */
    public Set<ImConversationEventListener> mConversationEventListeners =
            Collections.synchronizedSet(new HashSet<ImConversationEventListener>());

    /**
     * Only stores the collaborators. It does not register with the RCS services, so every method
     * depends on the objects passed here being non-null and ready to use.
     */
    public ConversationManager(SettingManager settingManager, MessageStorageManager messageStorageManager, ConversationStorageManager conversationStorageManager, ContactManager contactManager, ConversationIdManager conversationIdManager, ChatService rcsChatService, FileTransferService rcsFileTransferService) {
        mSettingManager = settingManager;
        mMessageStorageManager = messageStorageManager;
        mConversationStorageManager = conversationStorageManager;
        mContactManager = contactManager;
        mConversationIdManager = conversationIdManager;
        mRcsChatService = rcsChatService;
        mRcsFileTransferService = rcsFileTransferService;
    }

    /**
     * Maps a one-to-one conversation to the RCS chat with its single remote contact, using the
     * static contact-id conversion in ContactManager.
     */
    private OneToOneChat asRcsOneToOneChat(final ImOne2OneConversationId conversation) throws RcsServiceNotAvailableException, RcsGenericException {
        return mRcsChatService.getOneToOneChat(ContactManager.asRcsContactId(conversation));
    }

    /**
     * The RCS group chat is looked up by the string form of the IM group id.
     * startGroupConversation builds that IM id from the RCS chat id, so the two must stay
     * convertible in both directions.
     */
    private GroupChat asRcsGroupChat(final ImGroupConversationId groupConversation) throws RcsServiceNotAvailableException, RcsGenericException {
        return mRcsChatService.getGroupChat(groupConversation.toString());
    }

    /**
     * Allows to retrieve the registered conversation event listeners. <br>
     * Note: Clients shall not use this method directly! It's exclusively used by the service
     * internally and is not part of the JMS IM API.
     *
     * @param listenerType Interface for which implementations shall be retrieved
     * @return List<T> List of listeners implementing the requested interface
     */
    final <T > List<T> getConversationEventListeners(final Class<T> listenerType) {
        // Reads the size outside the lock, so the logged count can differ from the number of
        // listeners examined below.
        LogUtil.log("(").add(mConversationEventListeners.size())
                .add(")")
                .flushAsVerbose();

        // The lock is required here because the loop uses the set's iterator, and a
        // synchronizedSet is not protected during iteration without it.
        synchronized (mConversationEventListeners) {
            List<T> conversationEventListeners = new ArrayList<>(mConversationEventListeners.size());
            for (ImConversationEventListener listener : mConversationEventListeners) {
                // The test uses the listener's runtime class, so a listener that implements
                // several listener interfaces appears in the result for each of them. The capacity
                // above is an upper bound, not the result size.
                if (listenerType.isAssignableFrom(listener.getClass())) {
                    conversationEventListeners.add(listenerType.cast(listener));
                }
            }
            // Returns a fresh list, so callers can notify listeners after the lock is released
            // without being affected by concurrent register or unregister calls.
            return conversationEventListeners;
        }
    }

    //////////////////////////////////////////////////////////
    //
    // JMS ImConversationApi implementation
    //
    //////////////////////////////////////////////////////////

    public final ImOne2OneConversationId asOne2OneConversationId(ImContactId contactId) {
        // Pure id conversion with no RCS call, so it cannot throw the service exceptions.
        return mConversationIdManager.asConversationId(contactId);
    }

    public final ImGroupConversationId asGroupConversationId(String groupConversationId) {
        return mConversationIdManager.asConversationId(groupConversationId);
    }

    /**
     * Served from stored data only, which is why the only declared failure is a storage exception.
     */
    public final Iterator<ImConversation> getConversations() throws ImPersistentStorageException {
        return mConversationStorageManager.getConversations();
    }

    public final String getSubject(final ImGroupConversationId groupConversation) throws ImPersistentStorageException {
        return mConversationStorageManager.getSubject(groupConversation);
    }

    /**
     * Creates the RCS group chat first and then derives the IM id from the chat id that RCS
     * assigns. The caller never supplies the id.
     */
    public final ImGroupConversationId startGroupConversation(final Set<ImContactId> invitees, final String subject)
            throws ImServiceNotAvailableException, ImServiceNotRegisteredException, ImPermissionDeniedException, ImPersistentStorageException, ImMaxAllowedSessionLimitReachedException, ImGenericException {

        // The size is used only for debug logging. An empty invitee set is passed on to RCS
        // unchanged.
        int size = invitees.size();
        if (LogUtil.DEBUG) {
            LogUtil.log("nr of invitees ").add(size).flushAsDebug();
        }

        try {
            // The invitee set is converted to RCS contact ids before the call. The returned chat's
            // id string is wrapped through the same ConversationIdManager that
            // asGroupConversationId uses.
            return mConversationIdManager.asConversationId(mRcsChatService.initiateGroupChat(ContactManager.asRcsContactIds(invitees), subject).getChatId());
        } catch (RcsServiceNotAvailableException e) {
            throw new ImServiceNotAvailableException(e);
        } catch (RcsServiceNotRegisteredException e) {
            throw new ImServiceNotRegisteredException(e);
        } catch (RcsPermissionDeniedException e) {
            throw new ImPermissionDeniedException(e);
        } catch (RcsPersistentStorageException e) {
            throw new ImPersistentStorageException(e);
        } catch (RcsMaxAllowedSessionLimitReachedException e) {
            throw new ImMaxAllowedSessionLimitReachedException(e);
        } catch (RcsGenericException e) {
            // Catch clauses are tried in order, so each specific RCS exception above gets its own
            // IM mapping before this general one can apply.
            throw new ImGenericException(e);
        }
    }

    public final Map<ImContactId, ImParticipantStatus> getParticipants(final ImGroupConversationId groupConversation)
            throws ImServiceNotAvailableException, ImPersistentStorageException, ImGenericException {
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(groupConversation)
                    .flushAsDebug();
        }

        try {
            // Live participant data comes from the RCS group chat while the service is reachable.
            final Map<ContactId, GroupChat.ParticipantStatus> rcsParticipants = asRcsGroupChat(groupConversation).getParticipants();

            // The result map is sized to the RCS map. Each entry has its contact converted through
            // mContactManager and its status converted through ConvertUtil.
            final Map<ImContactId, ImParticipantStatus> participants = new HashMap<>(rcsParticipants.size());
            for (final Map.Entry<ContactId, GroupChat.ParticipantStatus> participant : rcsParticipants.entrySet()) {
                // If two RCS contacts convert to equal IM contact ids, the later entry replaces
                // the earlier one in the HashMap.
                participants.put(mContactManager.asContactId(participant.getKey()), ConvertUtil.asParticipantStatus(participant.getValue()));
            }

            return participants;
        } catch (final RcsServiceNotAvailableException e) {
            // When the service is unavailable, this method does not throw. It answers from the
            // stored participant list instead, which may be older than the live state.
            return mConversationStorageManager.getParticipants(groupConversation);
        } catch (RcsPersistentStorageException e) {
            throw new ImPersistentStorageException(e);
        } catch (RcsGenericException e) {
            throw new ImGenericException(e);
        }
    }

    public final int getMaxContactsToBeInvited(final ImGroupConversationId groupConversation)
            throws ImServiceNotAvailableException, ImGenericException {
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(groupConversation)
                    .flushAsDebug();
        }

        try {
            // Returns the group chat's maximum participant count as reported by RCS, without
            // subtracting the participants already in the chat.
            return asRcsGroupChat(groupConversation).getMaxParticipants();
        } catch (RcsServiceNotAvailableException e) {
            throw new ImServiceNotAvailableException(e);
        } catch (RcsGenericException e) {
            throw new ImGenericException(e);
        }
    }

    public final void inviteContacts(final ImGroupConversationId groupConversation, final Set<ImContactId> invitees)
            throws ImServiceNotAvailableException, ImPermissionDeniedException, ImPersistentStorageException, ImGenericException {

        final int size = invitees.size();
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(groupConversation)
                    .add(" nr of invitees ").add(size)
                    .flushAsDebug();
        }

        try {
            // Invitees are converted in one call, and the whole set goes to RCS in a single
            // invitation request.
            asRcsGroupChat(groupConversation).inviteParticipants(ContactManager.asRcsContactIds(invitees));
        } catch (RcsServiceNotAvailableException e) {
            throw new ImServiceNotAvailableException(e);
        } catch (RcsPermissionDeniedException e) {
            throw new ImPermissionDeniedException(e);
        } catch (RcsPersistentStorageException e) {
            throw new ImPersistentStorageException(e);
        } catch (RcsGenericException e) {
            throw new ImGenericException(e);
        }
    }

    public final void sendMessage(final ImConversationId conversation, final String message)
            throws ImServiceNotAvailableException, ImPermissionDeniedException, ImPersistentStorageException, ImGenericException {
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(conversation)
                    .flushAsDebug();
        }

        try {
            // The id type decides the route: group ids go to the RCS group chat, and all other ids
            // are treated as one-to-one and resolved to the remote contact.
            if (conversation.isGroupId()) {
                asRcsGroupChat(conversation.asGroupId()).sendMessage(message);
            } else {
                asRcsOneToOneChat(conversation.asOne2OneId()).sendMessage(message);
            }

            // Update what is stored within the content provider
            mConversationStorageManager.onContentProviderChange();
            // Conversation storage is notified before message storage here. Neither notification
            // runs if the send throws, because both sit after the RCS call inside the try block.
            mMessageStorageManager.onContentProviderChange(conversation);
        } catch (RcsServiceNotAvailableException e) {
            throw new ImServiceNotAvailableException(e);
        } catch (RcsPermissionDeniedException e) {
            throw new ImPermissionDeniedException(e);
        } catch (RcsPersistentStorageException e) {
            throw new ImPersistentStorageException(e);
        } catch (RcsGenericException e) {
            throw new ImGenericException(e);
        }
    }

    public final void reSendTextMessage(final ImOne2OneConversationId conversation, final String messageId)
            throws ImServiceNotAvailableException, ImPersistentStorageException, ImGenericException {
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(conversation).add(" msg ").add(messageId)
                    .flushAsDebug();
        }

        try {
            // Resending is offered only for one-to-one chats; the message id selects the stored
            // message that RCS sends again.
            asRcsOneToOneChat(conversation).resendMessage(messageId);
        } catch (RcsServiceNotAvailableException e) {
            throw new ImServiceNotAvailableException(e);
        } catch (RcsPersistentStorageException e) {
            throw new ImPersistentStorageException(e);
        } catch (RcsGenericException e) {
            throw new ImGenericException(e);
        }
    }

    public final void sendMessage(final ImConversationId conversation, final Uri file)
            throws ImPermissionDeniedException, ImPersistentStorageException, ImServiceNotAvailableException, ImGenericException {
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(conversation).add(" file ").add(file)
                    .flushAsDebug();
        }

        try {
            // Group file transfers are addressed by the conversation's string form, the same key
            // asRcsGroupChat uses, rather than through asGroupId.
            if (conversation.isGroupId()) {
                mRcsFileTransferService.transferFileToGroupChat(conversation.toString(), file);
            } else {
                // One-to-one transfers are addressed by the remote contact, not by a chat id.
                mRcsFileTransferService.transferFile(ContactManager.asRcsContactId(conversation.asOne2OneId()), file);
            }

            // Update what is stored within the content provider
            mConversationStorageManager.onContentProviderChange();
            // Runs only after the transfer call returns, so a rejected transfer leaves both
            // storage managers unnotified.
            mMessageStorageManager.onContentProviderChange(conversation);
        } catch (RcsPermissionDeniedException e) {
            throw new ImPermissionDeniedException(e);
        } catch (RcsPersistentStorageException e) {
            throw new ImPersistentStorageException(e);
        } catch (RcsServiceNotAvailableException e) {
            throw new ImServiceNotAvailableException(e);
        } catch (RcsGenericException e) {
            throw new ImGenericException(e);
        }
    }

    public final void reSendFileMessage(final ImOne2OneConversationId conversation, final String messageId)
            throws ImPermissionDeniedException, ImPersistentStorageException, ImServiceNotAvailableException, ImGenericException {
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(conversation).add(" msg ").add(messageId)
                    .flushAsDebug();
        }

        try {
            // The transfer is found by message id alone; the conversation argument plays no part
            // in finding it.
            mRcsFileTransferService.getFileTransfer(messageId).resendTransfer();
        } catch (RcsServiceNotAvailableException e) {
            throw new ImServiceNotAvailableException(e);
        } catch (RcsPermissionDeniedException e) {
            throw new ImPermissionDeniedException(e);
        } catch (RcsPersistentStorageException e) {
            throw new ImPersistentStorageException(e);
        } catch (RcsGenericException e) {
            throw new ImGenericException(e);
        }
    }

    public final void clearMessageDeliveryExpiration(final Set<String> messageIds)
            throws ImServiceNotAvailableException, ImPersistentStorageException, ImGenericException {
        if (LogUtil.DEBUG) {
            final int size = messageIds.size();
            // With exactly one id, the id itself is logged. Any other size, including an empty
            // set, logs only the count, so for example two ids log "msgs(2)". Calling next() is
            // safe here because the size is known to be 1.
            if (size == 1) {
                LogUtil.log("msg ").add(messageIds.iterator().next())
                    .flushAsDebug();
            } else {
                LogUtil.log("msgs(").add(size).add(")")
                    .flushAsDebug();
            }
        }

        try {
            // All ids are cleared in one RCS call. Only conversation storage is notified
            // afterwards, because no single conversation is known here to refresh message storage
            // for.
            mRcsChatService.clearMessageDeliveryExpiration(messageIds);

            // Update what is stored by the content provider
            mConversationStorageManager.onContentProviderChange();
        } catch (RcsServiceNotAvailableException e) {
            throw new ImServiceNotAvailableException(e);
        } catch (RcsPersistentStorageException e) {
            throw new ImPersistentStorageException(e);
        } catch (RcsGenericException e) {
            throw new ImGenericException(e);
        }
    }

    public final void clearFileTransferDeliveryExpiration(final Set<String> messageIds)
            throws ImServiceNotAvailableException, ImPersistentStorageException, ImGenericException {
        if (LogUtil.DEBUG) {
            final int size = messageIds.size();
            // Uses the same logging rule as clearMessageDeliveryExpiration: one id is printed, any
            // other count is logged as a number.
            if (size == 1) {
                LogUtil.log("msg ").add(messageIds.iterator().next())
                    .flushAsDebug();
            } else {
                LogUtil.log("msgs(").add(size).add(")")
                    .flushAsDebug();
            }
        }

        try {
            // Applies to file transfers through the file transfer service, while the chat-message
            // variant goes through mRcsChatService; both then refresh conversation storage only.
            mRcsFileTransferService.clearFileTransferDeliveryExpiration(messageIds);

            // Update what is stored by the content provider
            mConversationStorageManager.onContentProviderChange();
        } catch (RcsServiceNotAvailableException e) {
            throw new ImServiceNotAvailableException(e);
        } catch (RcsPersistentStorageException e) {
            throw new ImPersistentStorageException(e);
        } catch (RcsGenericException e) {
            throw new ImGenericException(e);
        }
    }

    public final void expireDeliveryTimeoutTimer(final ImOne2OneConversationId conversation) throws ImServiceNotAvailableException, ImGenericException {
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(conversation)
                    .flushAsDebug();
        }

        try {
            // The delivery timeout is expired for the remote contact of the one-to-one chat, so it
            // is not tied to a single message.
            mRcsChatService.expireDeliveryTimeout(ContactManager.asRcsContactId(conversation));
        } catch (RcsServiceNotAvailableException e) {
            throw new ImServiceNotAvailableException(e);
        } catch (RcsGenericException e) {
            throw new ImGenericException(e);
        }
    }

    public final boolean isFileMessagePendingLocalInvitationResponse(final ImConversationId conversation, final String messageId) throws ImServiceNotAvailableException, ImPersistentStorageException, ImGenericException {
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(conversation).add(" msg ").add(messageId)
            .flushAsDebug();
        }

        try {
            // The answer is derived only from the transfer's current RCS state, looked up by
            // message id.
            final FileTransfer.State state = mRcsFileTransferService.getFileTransfer(messageId).getState();
            switch (state) {
                // INVITED is the only state that means the local user still has to accept or
                // reject the transfer. For example, a transfer in ACCEPTING returns false because
                // a response was already given.
                case INVITED:
                    return true;
                case FAILED:
                case ABORTED:
                case QUEUED:
                case STARTED:
                case PAUSED:
                case TRANSFERRED:
                case DELIVERED:
                case DISPLAYED:
                case INITIATING:
                case REJECTED:
                case ACCEPTING:
                    return false;
                default:
                    // An RCS state missing from the list above is reported as an unsupported case
                    // and then treated as not pending. The method still returns normally.
                    ErrorUtil.handleUnsupportedCase(LogUtil.log("Unmapped file message state ").add(state).add(" detected!").toString());
                    return false;
            }
        } catch (RcsServiceNotAvailableException e) {
            throw new ImServiceNotAvailableException(e);
        } catch (RcsPersistentStorageException e) {
            throw new ImPersistentStorageException(e);
        } catch (RcsGenericException e) {
            throw new ImGenericException(e);
        }
    }

    public final void onConversationOpened(final ImConversationId conversation) throws ImServiceNotAvailableException, ImGenericException {
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(conversation)
                    .flushAsDebug();
        }

        try {
            // Opening goes to the group chat or the one-to-one chat, using the same routing as
            // sendMessage.
            if (conversation.isGroupId()) {
                asRcsGroupChat(conversation.asGroupId()).openChat();
            } else {
                asRcsOneToOneChat(conversation.asOne2OneId()).openChat();
            }
        } catch (RcsServiceNotAvailableException e) {
            throw new ImServiceNotAvailableException(e);
        } catch (RcsGenericException e) {
            throw new ImGenericException(e);
        }
    }

    public final void setComposingStatus(final ImConversationId conversation, final ImComposeEventListener.ImComposingStatus composingStatus) throws ImServiceNotAvailableException, ImGenericException {
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(conversation).add(" state ").add(composingStatus)
                    .flushAsDebug();
        }

        try {
            if (conversation.isGroupId()) {
                // The IM status is reduced to a boolean: only IS_TYPING sends true, and any other
                // status, including null, sends false.
                asRcsGroupChat(conversation.asGroupId()).setComposingStatus(ImComposeEventListener.ImComposingStatus.IS_TYPING == composingStatus);
            } else {
                asRcsOneToOneChat(conversation.asOne2OneId()).setComposingStatus(ImComposeEventListener.ImComposingStatus.IS_TYPING == composingStatus);
            }
        } catch (RcsServiceNotAvailableException e) {
            throw new ImServiceNotAvailableException(e);
        } catch (RcsGenericException e) {
            throw new ImGenericException(e);
        }
    }

    public final void acceptFileMessage(final ImConversationId conversation, final String messageId)
            throws ImServiceNotAvailableException, ImPermissionDeniedException, ImPersistentStorageException, ImGenericException {
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(conversation).add(" msg ").add(messageId)
                    .flushAsDebug();
        }

        try {
            // Accepting is done on the transfer found by message id; the conversation argument is
            // used only for logging.
            mRcsFileTransferService.getFileTransfer(messageId).acceptInvitation();
        } catch (RcsPermissionDeniedException e) {
            throw new ImPermissionDeniedException(e);
        } catch (RcsPersistentStorageException e) {
            throw new ImPersistentStorageException(e);
        } catch (RcsServiceNotAvailableException e) {
            throw new ImServiceNotAvailableException(e);
        } catch (RcsGenericException e) {
            throw new ImGenericException(e);
        }
    }

    public final void rejectFileMessage(final ImConversationId conversation, final String messageId)
            throws ImPermissionDeniedException, ImPersistentStorageException, ImServiceNotAvailableException, ImGenericException {
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(conversation).add(" msg ").add(messageId)
                    .flushAsDebug();
        }

        try {
            // Rejection goes through the same message-id lookup as acceptFileMessage. It is meant
            // for transfers still awaiting a local response, as reported by
            // isFileMessagePendingLocalInvitationResponse.
            mRcsFileTransferService.getFileTransfer(messageId).rejectInvitation();
        } catch (RcsServiceNotAvailableException e) {
            throw new ImServiceNotAvailableException(e);
        } catch (RcsPermissionDeniedException e) {
            throw new ImPermissionDeniedException(e);
        } catch (RcsPersistentStorageException e) {
            throw new ImPersistentStorageException(e);
        } catch (RcsGenericException e) {
            throw new ImGenericException(e);
        }
    }

    public final void abortFileMessage(final ImConversationId conversation, final String messageId)
            throws ImServiceNotAvailableException, ImPermissionDeniedException, ImPersistentStorageException, ImGenericException {
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(conversation).add(" msg ").add(messageId)
                    .flushAsDebug();
        }

        try {
            // Aborting uses the same message-id lookup and applies to transfers in either
            // direction.
            mRcsFileTransferService.getFileTransfer(messageId).abortTransfer();
        } catch (RcsServiceNotAvailableException e) {
            throw new ImServiceNotAvailableException(e);
        } catch (RcsPermissionDeniedException e) {
            throw new ImPermissionDeniedException(e);
        } catch (RcsPersistentStorageException e) {
            throw new ImPersistentStorageException(e);
        } catch (RcsGenericException e) {
            throw new ImGenericException(e);
        }
    }

    public final void leaveConversation(final ImGroupConversationId groupConversation)
            throws ImServiceNotAvailableException, ImPersistentStorageException, ImGenericException {
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(groupConversation)
                    .flushAsDebug();
        }

        try {
            // Leaving goes through the RCS group chat; stored data is not refreshed here.
            asRcsGroupChat(groupConversation).leave();
        } catch (RcsServiceNotAvailableException e) {
            throw new ImServiceNotAvailableException(e);
        } catch (RcsPersistentStorageException e) {
            throw new ImPersistentStorageException(e);
        } catch (RcsGenericException e) {
            throw new ImGenericException(e);
        }
    }

    public final void markTextMessageAsRead(final ImConversationId conversation, final String messageId)
            throws ImServiceNotAvailableException, ImPersistentStorageException, ImGenericException {
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(conversation).add(" msg ").add(messageId)
                    .flushAsDebug();
        }

        try {
            // The message is marked by id alone on the chat service; the conversation is needed
            // only for the storage refresh that follows.
            mRcsChatService.markMessageAsRead(messageId);

            // Update what is stored by the content provider
            mMessageStorageManager.onContentProviderChange(conversation);
            // In the mark-as-read methods, message storage is refreshed before conversation
            // storage, which is the reverse of the order in the send methods.
            mConversationStorageManager.onContentProviderChange();
        } catch (RcsServiceNotAvailableException e) {
            throw new ImServiceNotAvailableException(e);
        } catch (RcsPersistentStorageException e) {
            throw new ImPersistentStorageException(e);
        } catch (RcsGenericException e) {
            throw new ImGenericException(e);
        }
    }

    public final void markFileMessageAsRead(final ImConversationId conversation, final String messageId)
            throws ImServiceNotAvailableException, ImPersistentStorageException, ImGenericException {
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(conversation).add(" msg ").add(messageId)
                    .flushAsDebug();
        }

        try {
            // File messages are marked as read through the file transfer service, not the chat
            // service, and then trigger the same two refreshes as text messages.
            mRcsFileTransferService.markFileTransferAsRead(messageId);

            // Update what is stored by the content provider
            mMessageStorageManager.onContentProviderChange(conversation);
            mConversationStorageManager.onContentProviderChange();
        } catch (RcsServiceNotAvailableException e) {
            throw new ImServiceNotAvailableException(e);
        } catch (RcsPersistentStorageException e) {
            throw new ImPersistentStorageException(e);
        } catch (RcsGenericException e) {
            throw new ImGenericException(e);
        }
    }

    public final void deleteTextMessage(final ImConversationId conversation, final String messageId)
            throws ImServiceNotAvailableException, ImGenericException {
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(conversation).add(" msg ").add(messageId)
                    .flushAsDebug();
        }

        try {
            // No storage refresh follows the delete, unlike the send and mark-as-read methods.
            mRcsChatService.deleteMessage(messageId);
        } catch (RcsServiceNotAvailableException e) {
            throw new ImServiceNotAvailableException(e);
        } catch (RcsGenericException e) {
            throw new ImGenericException(e);
        }
    }

    public final void deleteFileMessage(final ImConversationId conversation, final String messageId)
            throws ImServiceNotAvailableException, ImGenericException {
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(conversation).add(" msg ").add(messageId)
                    .flushAsDebug();
        }

        /*
         * A resized copy of a previously downloaded file may exist and is removed
         * separately before the file transfer itself is deleted.
         */
        try {
            // Runs before the RCS delete. If the RCS delete then fails, the resized copy is
            // already gone.
            mMessageStorageManager.ensureResizedFileIsRemoved(messageId);

            // The transfer is deleted by message id; the conversation argument is used only for
            // logging.
            mRcsFileTransferService.deleteFileTransfer(messageId);
        } catch (RcsPersistentStorageException e) {
            // A storage failure from the RCS calls is swallowed, and the method returns as if the
            // delete succeeded. Only availability and generic failures reach the caller.
            return;
        } catch (RcsServiceNotAvailableException e) {
            throw new ImServiceNotAvailableException(e);
        } catch (RcsGenericException e) {
            throw new ImGenericException(e);
        }
    }

    public final void deleteConversation(final ImOne2OneConversationId conversation)
            throws ImServiceNotAvailableException, ImGenericException {
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(conversation)
                    .flushAsDebug();
        }

        try {
            // One-to-one chats are deleted by their remote contact.
            mRcsChatService.deleteOneToOneChat(ContactManager.asRcsContactId(conversation));
        } catch (RcsServiceNotAvailableException e) {
            throw new ImServiceNotAvailableException(e);
        } catch (RcsGenericException e) {
            throw new ImGenericException(e);
        }
    }

    public final void deleteConversation(final ImGroupConversationId conversation)
            throws ImServiceNotAvailableException, ImGenericException {
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(conversation)
                    .flushAsDebug();
        }

        try {
            // Group chats are deleted by the string form of their id, the same key used to look
            // them up in asRcsGroupChat.
            mRcsChatService.deleteGroupChat(conversation.toString());
        } catch (RcsServiceNotAvailableException e) {
            throw new ImServiceNotAvailableException(e);
        } catch (RcsGenericException e) {
            throw new ImGenericException(e);
        }
    }

    public final void registerConversationEventListener(final ImConversationEventListener listener) {
        LogUtil.log("(").add(mConversationEventListeners.size()).add(") ").add(listener)
            .flushAsDebug();

        // A null listener is reported as an unsupported case and never added, so the set never
        // holds null.
        if (listener == null) {
            ErrorUtil.handleUnsupportedCase("Listener is not allowed to be null!");
        } else {
            synchronized (mConversationEventListeners) {
                // A listener that is already registered is not added a second time, because the
                // collection is a set.
                mConversationEventListeners.add(listener);
            }
        }
    }

    public final void unregisterConversationEventListener(final ImConversationEventListener listener) {
        synchronized (mConversationEventListeners) {
            // Removing a listener that was never registered has no effect.
            mConversationEventListeners.remove(listener);
        }

        // Logged after removal, so the count shows the size after unregistering.
        LogUtil.log("(").add(mConversationEventListeners.size()).add(") ").add(listener)
        .flushAsDebug();
    }


    public final void registerConversationObserver(final ContentObserver observer) {
        // Observers are kept by the conversation storage manager, which is the component notified
        // by onContentProviderChange after sends and reads.
        mConversationStorageManager.registerConversationObserver(observer);
    }

    public final void unregisterConversationObserver(final ContentObserver observer) {
        mConversationStorageManager.unregisterConversationObserver(observer);
    }


    public final boolean hasOngoingConversation(final ImOne2OneConversationId conversation)
            throws ImServiceNotAvailableException, ImGenericException {
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(conversation)
                    .flushAsDebug();
        }

        try {
            // The answer comes from RCS for the remote contact of the one-to-one conversation; no
            // stored data is consulted.
            return mRcsChatService.isOngoingRcsConversation(ContactManager.asRcsContactId(conversation));
        } catch (RcsServiceNotAvailableException e) {
            throw new ImServiceNotAvailableException(e);
        } catch (RcsGenericException e) {
            throw new ImGenericException(e);
        }
    }
}
