package com.velnenor.jms.permission;

import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.ImGroupConversationId;
import com.velnenor.jms.ImOne2OneConversationId;
import com.velnenor.jms.contact.ImContactId;

/**
 * Api for managing permissions related to IM functionality
 */
public interface ImPermissionApi {

    /**
     * Answers if user is allowed to send a text message to another user.
     *
     * @param conversationId that is the recipient
     * @return boolean
     */
    boolean isAllowedToSendOne2OneTextMessageTo(ImOne2OneConversationId conversationId);

    /**
     * Answers if user is allowed to send a geoloc message to specified recipient.
     *
     * @param conversationId that is the designated recipient
     * @return boolean
     */
    boolean isAllowedToSendGeolocMessageTo(ImConversationId conversationId);

    /**
     * Answers if user is allowed to send a file transfer message to another user.
     *
     * @param imOne2OneConversationId that is the recipient
     * @return boolean
     */
    boolean isAllowedToSendOne2OneFileMessageTo(ImOne2OneConversationId imOne2OneConversationId);

    /**
     * Answers if user is allowed to send a file transfer message to another user.
     * @param one2oneId that is the recipient
     * @return boolean
     */
    boolean isAllowedToSendInCallOne2OneFileMessageTo(ImOne2OneConversationId one2oneId);

    /**
     * Answers if a group chat may be started with the given contact. Same check as the file
     * variant below.
     */
    boolean isAllowedToSendGroupTextMessageTo(ImContactId contactId);

    /**
     * Answers if a group file transfer may be initiated with the given contact.
     */
    boolean isAllowedToSendGroupFileMessageTo(ImContactId contactId);

    /**
     * Answers if a text message may be sent into the given existing group conversation.
     */
    boolean isAllowedToSendGroupTextMessageTo(ImGroupConversationId conversationId);

    /**
     * Answers if a file may be sent into the given existing group conversation.
     */
    boolean isAllowedToSendGroupFileMessageTo(ImGroupConversationId conversationId);

    /**
     * Answers if the user may start any new group conversation.
     */
    boolean isAllowedToStartGroupConversation();

    /**
     * Answers if new participants may be invited to the given group conversation.
     */
    boolean isAllowedToInviteContactsToGroupConversation(ImGroupConversationId conversationId);

    /**
     * Answers if the user may leave the given group conversation.
     */
    boolean isAllowedToLeaveGroupConversation(ImGroupConversationId conversationId);

    /**
     * Answers if a fallback technology may be used for the given group conversation.
     */
    boolean isAbleToUseGroupFallbackTechnology(ImGroupConversationId conversationId);

    /**
     * Tries to request updated permissions for specified contact.
     *
     * @param contactId contact whose permissions are requested
     */
    void tryToRequestUpdatedPermissions(ImContactId contactId);

    /**
     * Registers listener.
     *
     * @param l listener to register
     */
    void registerContactPermissionChangeListener(ImContactPermissionChangeListener l);

    /**
     * Unregisters listener.
     *
     * @param l listener to unregister
     */
    void unregisterContactPermissionChangeListener(ImContactPermissionChangeListener l);

}
