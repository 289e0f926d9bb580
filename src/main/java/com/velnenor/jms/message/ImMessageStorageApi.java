package com.velnenor.jms.message;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Pair;

import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.ImGroupConversationId;
import com.velnenor.jms.ImOne2OneConversationId;
import com.velnenor.jms.exception.ImPermissionDeniedException;
import com.velnenor.jms.exception.ImPersistentStorageException;

import java.util.List;
import java.util.Set;

/**
 * The message storage API.
 */
public interface ImMessageStorageApi {
    /**
     * Type enumeration constants for IM messages.
     */
    enum ImMessageType {
        /**
         * A text message
         */
        TEXT_MESSAGE,

        /**
         * A geolocation message
         */
        GEOLOC_MESSAGE,

        /**
         * A file transfer message
         */
        FILE_MESSAGE,

        /**
         * A group chat joined message
         */
        GROUP_CHAT_EVENT_JOINED,

        /**
         * A group chat left message
         */
        GROUP_CHAT_EVENT_LEFT;
    }

    /** The file message delivery status */
    enum ImFileMessageDeliveryStatus {

        /** Unsupported */
        UNSUPPORTED,

        /** Not delivered */
        NOT_DELIVERED,

        /** Invitation delivered */
        INVITATION_DELIVERED,

        /** Failed invitation delivery */
        FAILED_INVITATION_DELIVERY,

        /** Downloaded */
        DOWNLOADED,

        /** Failed download */
        FAILED_DOWNLOAD
    }

    /** The geoloc message delivery status */
    enum ImGeolocMessageDeliveryStatus {

        /** Unsupported */
        UNSUPPORTED,

        /** Not delivered */
        NOT_DELIVERED,

        /** Delivered */
        DELIVERED,

        /** Failed delivery */
        FAILED_DELIVERY,

        /** Displayed */
        DISPLAYED,

        /** Failed display */
        FAILED_DISPLAY
    }

    /** The text message delivery status */
    enum ImTextMessageDeliveryStatus {

        /** Unsupported */
        UNSUPPORTED,

        /** Not delivered */
        NOT_DELIVERED,

        /** Delivered */
        DELIVERED,

        /** Failed delivery */
        FAILED_DELIVERY,

        /** Displayed */
        DISPLAYED,

        /** Failed display */
        FAILED_DISPLAY
    }

    /**
     * Returns the size of an ongoing file transfer.
     *
     * @param transferId the transfer ID
     * @return the size or null if not found
     */
    Long getOngoingFileTransferSize(String transferId);

    /**
     * Returns the message URI for the message the cursor points at.
     *
     * @param cursor the message cursor
     * @return The message URI
     */
    Uri asUri(Cursor cursor) throws ImPersistentStorageException;

    /**
     * returns the message id for the message URI.
     *
     * @param messageUri the message URI
     * @return The message id
     */
    String asMessageId(Uri messageUri) throws ImPersistentStorageException;

    /**
     * Returns the message type for the given message URI.
     *
     * @param messageUri the message URI
     * @return The message type
     * @throws ImPersistentStorageException
     */
    ImMessageType asType(Uri messageUri) throws ImPersistentStorageException;

    /**
     * Returns a cursor for the message with the given URI.
     *
     * @param messageUri the message URI
     * @return The message cursor
     */
    Cursor getMessage(Uri messageUri) throws ImPersistentStorageException;

    /**
     * Returns the text IM message for the specified message ID or null if not found.
     *
     * @param messageId the message ID
     * @return The chat message
     */
    ImTextMessage getTextMessage(String messageId) throws ImPersistentStorageException;

    /**
     * Returns the file IM message for the specified message ID or null if not found.
     *
     * @param messageId the message ID
     * @return The file message or null if it doesn't exists
     */
    ImFileMessage getFileMessage(String messageId) throws ImPersistentStorageException;

    /**
     * Returns the status of the given IM file message.
     *
     * @param messageId the file message ID
     * @return The status of the given file message
     */
    ImFileMessage.Status getFileMessageStatus(String messageId) throws ImPersistentStorageException;

    /**
     * Asks whether if the incoming user message is read (perspective of user)
     *
     * @param userMessageCursor the user message cursor
     * @return true if read; false otherwise
     */
    boolean isUserMessageRead(Cursor userMessageCursor) throws ImPersistentStorageException;

    /**
     * Returns the thumbnail URI for the give image file transfer ID or null if unavailable.
     *
     * @param fileTransferId the file transfer ID
     * @return The URI to the thumbnail image
     */
    Uri getFileIcon(String fileTransferId) throws ImPersistentStorageException;

    /**
     * Returns the one-to-one IM messages for the specified one-to-one conversation ID.
     *
     * @param one2OneId the one-to-one conversation ID
     * @return The cursor containing the messages. The cursor can be converted
     *         to a {@link ImTextMessage}, {@link ImGeolocMessage}, {@link ImFileMessage} and
     *         {@link ImGroupChatEventMessage} using the asXXXMessage.
     */
    Cursor getMessages(ImOne2OneConversationId one2OneId) throws ImPersistentStorageException;

    /**
     * Returns the group IM messages (chat and file transfer messages) for the specified group
     * conversation ID.
     *
     * @param groupId the group conversation ID
     * @return The cursor containing the messages. The cursor can be converted
     *         to a {@link ImTextMessage}, {@link ImGeolocMessage}, {@link ImFileMessage} and
     *         {@link ImGroupChatEventMessage} using the asXXXMessage.
     */
    Cursor getMessages(ImGroupConversationId groupId) throws ImPersistentStorageException;

    /**
     * Returns the IM messages with the specified message IDs.
     *
     * @param messageIds the message IDs
     * @return The cursor containing the messages
     */
    Cursor getMessages(Set<String> messageIds) throws ImPersistentStorageException;

    /**
     * Returns a cursor with all IM chat messages containing a specific string.
     *
     * @param searchString the string to be searched for in the message plain text content
     * @return The cursor containing the messages. The cursor can be converted
     *         to a {@link ImTextMessage}, {@link ImGeolocMessage}, {@link ImFileMessage} and
     *         {@link ImGroupChatEventMessage} using the asXXXMessage.
     */
    Cursor getMessagesContaining(String searchString) throws ImPersistentStorageException;

    /**
     * Returns one-to-one IM file messages for the specified one-to-one conversation ID in a
     * {@link Cursor}.
     *
     * @param one2OneId one-to-one conversation ID
     * @return the cursor containing the file messages of the specified conversation.
     */
    Cursor getFileMessages(ImOne2OneConversationId one2OneId) throws ImPersistentStorageException;

    /**
     * Returns group IM file messages for the specified group conversation ID in a {@link Cursor}.
     *
     * @param groupId group conversation ID
     * @return the cursor containing the file messages of the specified conversation.
     */
    Cursor getFileMessages(ImGroupConversationId groupId) throws ImPersistentStorageException;

    /**
     * Returns a list with all incoming unread IM messages (no matter if it's a one-to-one or group)
     * and the conversation ID each message is related to.
     *
     * @return List with all incoming unread imMsg messages including the conversation ID each
     *         imMsg message is related to.
     */
    List<Pair<ImConversationId, ImUserMessage>> getIncomingUnreadUserMessages()
            throws ImPersistentStorageException;

    /**
     * Returns the delivery information about a group chat message.
     *
     * @param msgId chat message id
     * @return the delivery info for each contact who was a group member.
     */
    Set<ImTextMessageDeliveryInfo> getGroupTextMessageDeliveryInfos(String msgId)
            throws ImPersistentStorageException;

    /**
     * Returns the delivery information about a group IM file transfer message.
     *
     * @param messageId file message id
     * @return the delivery info for each contact who was a group member.
     */
    Set<ImFileMessageDeliveryInfo> getGroupFileMessageDeliveryInfos(String messageId)
            throws ImPersistentStorageException;

    /**
     * Checks if there are undelivered messages for the given one-to-one conversation and returns
     * them
     *
     * @param conversationId the ID of the one-to-one conversation to check
     * @return list of undelivered messages for the given chat
     * @throws ImPersistentStorageException
     */
    List<ImUserMessage> getUserMessagesWithExpiredDelivery(ImOne2OneConversationId conversationId)
            throws ImPersistentStorageException;

    /**
     * Checks if the authority is managed by JMS.
     *
     * @param authority The authority
     * @return true if the authority is managed by JMS; false otherwise
     */
    boolean isJmsAuthority(String authority);

    /**
     * Asks if the cursor represents a group IM message.
     *
     * @param cursor the message cursor
     * @return true if it is a group IM message; false otherwise
     */
    boolean isGroupMessage(Cursor cursor);

    /**
     * Registers an observer for the messages of one conversation; callers without the needed
     * permission get a permission exception.
     */
    void registerMessageObserver(ContentObserver observer, ImConversationId conversationId)
            throws ImPermissionDeniedException;

    /**
     * Must be given the same observer and conversation ID used at registration.
     */
    void unregisterMessageObserver(ContentObserver observer, ImConversationId conversationId)
            throws ImPermissionDeniedException;

    /**
     * Adds a listener to be told about file icon changes.
     */
    void registerFileIconListener(ImFileIconListener listener);

    /**
     * Removes a listener added by the register call.
     */
    void unregisterFileIconListener(ImFileIconListener listener);

    /**
     * Accepts any user message listener; the subtypes split events into chat status, file progress
     * and status, accept or reject, and undelivered message detection.
     */
    void registerMessageEventListener(ImUserMessageEventListener listener);

    /**
     * Removes a listener added by the register call.
     */
    void unregisterMessageEventListener(ImUserMessageEventListener listener);

    /**
     * Tells whether the one-to-one conversation has user messages whose delivery has expired,
     * without building the list returned by getUserMessagesWithExpiredDelivery.
     */
    boolean hasUserMessagesWithExpiredDelivery(ImOne2OneConversationId one2OneConversationId)
            throws ImPersistentStorageException;

    /**
     * Reads the conversation ID of the message at the cursor's current row; the cursor must
     * already be positioned on a row.
     */
    ImConversationId asConversationId(Cursor cursor) throws ImPersistentStorageException;

    /**
     * Reads the expired-delivery flag of the current row.
     */
    boolean asExpiredDelivery(Cursor cursor);

    /**
     * Reads the local timestamp of the current row.
     */
    long asLocalTimestamp(Cursor cursor);

    /**
     * Reads the message type of the current row, which tells which of the as...Message methods
     * below fits that row.
     */
    ImMessageType asMessageType(Cursor cursor) throws ImPersistentStorageException;

    /**
     * Reads the text message status of the current row; it is only meaningful for rows of type
     * TEXT_MESSAGE.
     */
    ImTextMessage.Status asTextMessageStatus(Cursor cursor) throws ImPersistentStorageException;

    /**
     * Reads the file message status of the current row; it is only meaningful for rows of type
     * FILE_MESSAGE.
     */
    ImFileMessage.Status asFileMessageStatus(Cursor cursor) throws ImPersistentStorageException;

    /**
     * Reads the geoloc message status of the current row; it is only meaningful for rows of type
     * GEOLOC_MESSAGE.
     */
    ImGeolocMessage.Status asGeolocMessageStatus(Cursor cursor) throws ImPersistentStorageException;

    /**
     * Reads the per-recipient file delivery status from a delivery info cursor row.
     */
    ImFileMessageDeliveryStatus asFileMessageDeliveryStatus(Cursor cursor)
            throws ImPersistentStorageException;

    /**
     * Reads the per-recipient geoloc delivery status from a delivery info cursor row.
     */
    ImGeolocMessageDeliveryStatus asGeolocMessageDeliveryStatus(Cursor cursor)
            throws ImPersistentStorageException;

    /**
     * Reads the per-recipient text delivery status from a delivery info cursor row.
     */
    ImTextMessageDeliveryStatus asTextMessageDeliveryStatus(Cursor cursor)
            throws ImPersistentStorageException;

    /**
     * Builds a text message from the current row; check asMessageType first so the row is a text
     * message.
     */
    ImTextMessage asTextMessage(Cursor cursor) throws ImPersistentStorageException;

    /**
     * Builds a file message from the current row; the row must be of type FILE_MESSAGE.
     */
    ImFileMessage asFileMessage(Cursor cursor) throws ImPersistentStorageException;

    /**
     * Builds a geoloc message from the current row; the row must be of type GEOLOC_MESSAGE.
     */
    ImGeolocMessage asGeolocMessage(Cursor cursor) throws ImPersistentStorageException;

    /**
     * Builds a joined or left event from the current row; the row must be of type
     * GROUP_CHAT_EVENT_JOINED or GROUP_CHAT_EVENT_LEFT.
     */
    ImGroupChatEventMessage asGroupChatEventMessage(Cursor cursor)
            throws ImPersistentStorageException;
}
