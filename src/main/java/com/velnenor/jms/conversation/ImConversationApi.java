/*
 * Declares the operations callers use to work with IM conversations: sending, resending,
 * accepting, rejecting, reading and deleting text and file messages; managing group conversations;
 * and subscribing to changes. Methods take an ImConversationId, or an ImOne2OneConversationId or
 * ImGroupConversationId where they apply to only one kind of conversation. asOne2OneConversationId
 * and asGroupConversationId build these ids from a contact or a string. Failures are signalled
 * through checked exceptions from the jms exception package. The two nested enums hold the
 * participant and group status values that ConvertUtil derives from GroupChat states and reason
 * codes.
 */
package com.velnenor.jms.conversation;

import android.database.ContentObserver;
import android.net.Uri;

import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.ImGroupConversationId;
import com.velnenor.jms.ImOne2OneConversationId;
import com.velnenor.jms.contact.ImContactId;
import com.velnenor.jms.exception.ImContactNotRcsCapableException;
import com.velnenor.jms.exception.ImGenericException;
import com.velnenor.jms.exception.ImMaxAllowedSessionLimitReachedException;
import com.velnenor.jms.exception.ImPermissionDeniedException;
import com.velnenor.jms.exception.ImPersistentStorageException;
import com.velnenor.jms.exception.ImServiceNotAvailableException;
import com.velnenor.jms.exception.ImServiceNotRegisteredException;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Main Conversation API class, for sending and receiving IM messages.
 */
public interface ImConversationApi {

    /**
     * Send a file message.
     */
    void sendMessage(ImConversationId conversationId, Uri uri)
            throws ImServiceNotAvailableException, ImPermissionDeniedException,
            ImPersistentStorageException, ImMaxAllowedSessionLimitReachedException,
            ImContactNotRcsCapableException, ImGenericException;

    /**
     * Send a text message.
     */
    void sendMessage(ImConversationId conversationId, String text)
            throws ImServiceNotAvailableException, ImPermissionDeniedException,
            ImPersistentStorageException, ImContactNotRcsCapableException,
            ImGenericException;

    /**
     * Applies only to group conversations and declares storage and generic failures, but no
     * service availability failure.
     */
    String getSubject(ImGroupConversationId conversationId)
            throws ImPersistentStorageException, ImGenericException;

    /**
     * This method and the next declare no checked exceptions, so callers can build ids without
     * handling service or storage errors.
     */
    ImOne2OneConversationId asOne2OneConversationId(ImContactId imContactId);

    ImGroupConversationId asGroupConversationId(String conversationId);

    boolean hasOngoingConversation(ImOne2OneConversationId one2OneConversationId)
            throws ImServiceNotAvailableException, ImGenericException;

    void onConversationOpened(ImConversationId imConversationId)
            throws ImServiceNotAvailableException, ImPersistentStorageException, ImGenericException;

    /**
     * This method and acceptFileMessage identify the transfer by the conversation id plus the
     * transfer's string id.
     */
    void rejectFileMessage(ImConversationId imConversationId, String transferId)
            throws ImServiceNotAvailableException, ImPermissionDeniedException,
            ImPersistentStorageException, ImGenericException;

    void acceptFileMessage(ImConversationId imConversationId, String transferId)
            throws ImServiceNotAvailableException, ImPermissionDeniedException,
            ImPersistentStorageException, ImGenericException;

    void markTextMessageAsRead(ImConversationId imConversationId, String messageId)
            throws ImServiceNotAvailableException, ImPersistentStorageException,
            ImGenericException;

    void markFileMessageAsRead(ImConversationId imConversationId, String id)
            throws ImServiceNotAvailableException, ImPersistentStorageException,
            ImGenericException;

    Iterator<ImConversation> getConversations()
            throws ImPersistentStorageException, ImGenericException;

    /**
     * Corresponds to ImInvitationStatus.PENDING_LOCAL_RESPONSE, which ConvertUtil assigns to a
     * transfer whose state is INVITED.
     */
    boolean isFileMessagePendingLocalInvitationResponse(ImConversationId imConversationId,
            String id)
            throws ImServiceNotAvailableException, ImPersistentStorageException,
            ImGenericException;

    /**
     * Takes the same ImComposingStatus enum that compose listeners receive in
     * onComposingEventUpdate.
     */
    void setComposingStatus(ImConversationId imConversationId,
            ImComposeEventListener.ImComposingStatus imComposingStatus)
            throws ImServiceNotAvailableException, ImGenericException;

    /**
     * Uses Android's ContentObserver. The same instance should later be passed to
     * unregisterConversationObserver.
     */
    void registerConversationObserver(ContentObserver observer);

    void unregisterConversationObserver(ContentObserver observer);

    /**
     * Accepts any ImConversationEventListener, so an ImComposeEventListener, which extends it, is
     * registered here.
     */
    void registerConversationEventListener(
            ImConversationEventListener imConversationEventListener);

    void unregisterConversationEventListener(
            ImConversationEventListener imConversationEventListener);

    /**
     * The map values are ImParticipantStatus, which ConvertUtil.asParticipantStatus produces from
     * GroupChat.ParticipantStatus.
     */
    Map<ImContactId, ImParticipantStatus> getParticipants(
            ImGroupConversationId imGroupConversationId)
            throws ImServiceNotAvailableException, ImPersistentStorageException,
            ImGenericException;

    /**
     * Resending accepts only one-to-one ids, and declares the same exception set as sending a
     * file, including the session limit.
     */
    void reSendTextMessage(ImOne2OneConversationId imOne2oneContactId, String messageId)
            throws ImServiceNotAvailableException, ImPermissionDeniedException,
            ImPersistentStorageException, ImMaxAllowedSessionLimitReachedException,
            ImContactNotRcsCapableException, ImGenericException;

    void reSendFileMessage(ImOne2OneConversationId imOne2oneContactId, String messageId)
            throws ImServiceNotAvailableException, ImPermissionDeniedException,
            ImPersistentStorageException, ImMaxAllowedSessionLimitReachedException,
            ImContactNotRcsCapableException, ImGenericException;

    int getMaxContactsToBeInvited(ImGroupConversationId imConversationId)
            throws ImServiceNotAvailableException, ImPersistentStorageException,
            ImGenericException;

    void deleteTextMessage(ImConversationId imConversationId, String messageId)
            throws ImServiceNotAvailableException, ImPersistentStorageException,
            ImGenericException;

    void deleteFileMessage(ImConversationId imConversationId, String messageId)
            throws ImServiceNotAvailableException, ImPersistentStorageException,
            ImGenericException;

    void leaveConversation(ImGroupConversationId imGroupConversationId)
            throws ImServiceNotAvailableException, ImPersistentStorageException,
            ImGenericException;

    void abortFileMessage(ImConversationId imConversationId, String fileTransferId)
            throws ImServiceNotAvailableException, ImPermissionDeniedException,
            ImPersistentStorageException, ImGenericException;

    void inviteContacts(ImGroupConversationId imGroupConversationId,
            Set<ImContactId> imContactIds)
            throws ImServiceNotAvailableException, ImPermissionDeniedException,
            ImPersistentStorageException, ImGenericException;

    /**
     * The only method here that declares ImServiceNotRegisteredException. It returns the id of the
     * new group conversation.
     */
    ImGroupConversationId startGroupConversation(Set<ImContactId> imContactIds, String subject)
            throws ImServiceNotAvailableException, ImServiceNotRegisteredException,
            ImPermissionDeniedException, ImPersistentStorageException,
            ImMaxAllowedSessionLimitReachedException, ImGenericException;

    /**
     * This method and the next take a set of string ids, so one call covers several transfers or
     * messages.
     */
    void clearFileTransferDeliveryExpiration(Set<String> transferIds)
            throws ImServiceNotAvailableException, ImPersistentStorageException,
            ImGenericException;

    void clearMessageDeliveryExpiration(Set<String> messageIds)
            throws ImServiceNotAvailableException, ImPersistentStorageException,
            ImGenericException;

    void expireDeliveryTimeoutTimer(ImOne2OneConversationId one2OneConversationId)
            throws ImServiceNotAvailableException, ImGenericException;

    /**
     * The two deleteConversation overloads are chosen at compile time from the static type of the
     * id passed.
     */
    void deleteConversation(ImOne2OneConversationId one2OneConversationId)
            throws ImServiceNotAvailableException, ImPersistentStorageException,
            ImGenericException;

    void deleteConversation(ImGroupConversationId groupConversationId)
            throws ImServiceNotAvailableException, ImPersistentStorageException,
            ImGenericException;

    /**
     * Nine values, each produced by ConvertUtil from the GroupChat.ParticipantStatus constant with
     * the same name.
     */
    enum ImParticipantStatus {
        INVITE_QUEUED, INVITING, INVITED, CONNECTED, DISCONNECTED, DEPARTED, FAILED, DECLINED,
        TIMEOUT;
    }

    /**
     * Mixes lifecycle states with end reasons, because asGroupChatStatus returns a state mapping
     * when the state is known and a reason mapping otherwise. ConvertUtil never produces REJECTED
     * or REJECTED_BY_USER. FAILED is what it returns when neither mapping matches.
     */
    enum ImGroupConversationStatus {
        INVITED, INITIATED, STARTED, FAILED, ACCEPTING, REJECTED, ABORTED_BY_USER,
        ABORTED_BY_REMOTE, ABORTED_BY_INACTIVITY, REJECTED_BY_SECONDARY_DEVICE, REJECTED_SPAM,
        REJECTED_MAX_CHATS, REJECTED_BY_USER, REJECTED_BY_REMOTE, REJECTED_BY_INACTIVITY,
        REJECTED_BY_SYSTEM, FAILED_INITIATION;
    }

}
