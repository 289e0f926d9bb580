package com.sonyericsson.conversations.capabilites;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.Apis;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.util.ParticipantUtils;
import com.velnenor.jms.contact.ImContactApi;
import com.velnenor.jms.contact.ImContactId;
import com.velnenor.jms.environment.ImEnvironmentApi;
import com.velnenor.jms.permission.ImPermissionApi;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Utility methods to check the im capabilites for a conversation.
 */
public final class ConversationCapabilitiesUtil {

    /**
     * Checks if the conversation is able to use the fallback technology.
     *
     * @param conversationId the conversation identifier.
     * @param participants the participants to the conversation.
     * @return true if the conversation can use the fallback technology.
     */
    public static boolean isConversationAbleToUseFallBackTechnology(
            ConversationId conversationId, Collection<Participant> participants) {
        // Any missing API (permission, environment or contact) makes the answer false, never an
        // exception; the connection check only runs once all three are present.
        Apis apis = ApiHolder.getApis();
        ImPermissionApi imPermissionApi = apis.getImPermissionApi();
        boolean canBeFallback;
        ImEnvironmentApi environmentApi = apis.getImEnvironmentApi();
        ImContactApi imContactApi = apis.getImContactApi();
        if (imPermissionApi == null || imContactApi == null || environmentApi == null) {
            canBeFallback = false;
        } else {
            // A disconnected or disabled service rules out fallback whatever the conversation
            // type; every other status falls through to the per-type check.
            switch (environmentApi.getConnectionStatus()) {
            case SERVICE_DISCONNECTED:
            case SERVICE_DISABLED:
                canBeFallback = false;
                break;
            default:
                switch (conversationId.getType()) {
                case NO_CONVERSATION:
                    // New conversation.
                    int size = participants.size();
                    if (size == 1) {
                        // The address is validated before conversion, so asContactId is only
                        // called on an address that passed isValidUriOrNumber.
                        if (!isValidImNumbers(participants)) {
                            canBeFallback = false;
                        } else {
                            // The single participant counts only if it is a known IM contact; the
                            // contact id is derived from the first and only element of the
                            // collection.
                            ImContactId imContactId = ApiHolder.getApis().getImContactApi()
                                    .asContactId(participants.iterator().next().getAddress());
                            canBeFallback = imContactApi.isContact(imContactId);
                        }
                    } else if (size > 1) {
                        canBeFallback = false;
                    } else {
                        // No participants.
                        canBeFallback = false;
                    }
                    break;
                case JOYN_GROUP_CONVERSATION:
                    // Group conversation.
                    canBeFallback = imPermissionApi.isAbleToUseGroupFallbackTechnology(
                            conversationId.getImConversationId().asGroupId());
                    break;
                case XMS_AND_JOYN_ONE2ONE_CONVERSATION:
                    // One2one conversation.
                    canBeFallback = imContactApi
                            .isContact(conversationId.getImConversationId().asOne2OneId());
                    break;
                default:
                    canBeFallback = false;
                    break;
                }
                break;
            }
        }
        return canBeFallback;
    }

    /**
     * Checks if all the participants of the conversation got valid phone numbers or valid im ids.
     *
     * @param participants A collection of participants
     * @return true if there is only valid numbers.
     */
    public static boolean isValidImNumbers(Collection<Participant> participants) {
        // Returns true for an empty collection, because the loop never finds an invalid address.
        // Stops at the first invalid address.
        boolean valid = true;
        for (Participant participant : participants) {
            if (!ParticipantUtils.isValidUriOrNumber(participant.getAddress())) {
                valid = false;
                break;
            }

        }
        return valid;
    }

    /**
     * Returns the canonacloised ImContactIds from a list of Participants.
     *
     * @param participants A collection of participants
     * @return A set of the ImContactIds of the participants.
     */
    public static Set<ImContactId> getImContactNumbers(Collection<Participant> participants) {
        // Participants whose addresses map to the same contact id collapse into one entry, so the
        // set can be smaller than the input.
        Set<ImContactId> cleanParticipantNumbers = new HashSet<>();
        ImContactApi imContactApi = ApiHolder.getApis().getImContactApi();
        for (Participant participant : participants) {
            cleanParticipantNumbers.add(imContactApi.asContactId(participant.getAddress()));
        }
        return cleanParticipantNumbers;
    }

    /**
     * Checks if it is possible to send an im message to all the contacts of the conversation.
     *
     * @param conversationId the conversation identifier.
     * @param participants the participants to the conversation.
     * @return true if an im text message can be sent in this conversation
     */
    public static boolean isConversationImTextMessageCapable(
            ConversationId conversationId, Collection<Participant> participants) {
        Apis apis = ApiHolder.getApis();
        ImPermissionApi imPermissionApi = apis.getImPermissionApi();
        ImEnvironmentApi environmentApi = apis.getImEnvironmentApi();
        boolean isCapable = true;

        // The contact API is not checked here; it is checked only in the new conversation branch
        // below.
        if (imPermissionApi == null || environmentApi == null) {
            isCapable = false;
        } else {
            // Check for state of service
            switch (environmentApi.getConnectionStatus()) {
            case SERVICE_DISCONNECTED:
            case SERVICE_DISABLED:
                isCapable = false;
                break;
            default:
                switch (conversationId.getType()) {
                // Order matters: every address must be valid before any is converted to a contact
                // id or checked for permission.
                case NO_CONVERSATION:
                    // New conversation.
                    if (!isValidImNumbers(participants)) {
                        // contains a invalid participants therefore can not send im.
                        isCapable = false;
                    } else if (apis.getImContactApi() == null) {
                        // No contact API to convert the participant addresses.
                        isCapable = false;
                    } else if (participants.size() == 1) {
                        // Only 1 participant, even if not contact check permission for sending.
                        ImContactApi imContactApi = ApiHolder.getApis().getImContactApi();
                        ImContactId participant = imContactApi
                                .asContactId(participants.iterator().next().getAddress());

                        isCapable = imPermissionApi.isAllowedToSendOne2OneTextMessageTo(ApiHolder
                                .getApis().getImConversationApi().asOne2OneConversationId(
                                participant));

                    } else if (participants.size() > 1) {
                        // More than one participant - check permission to send text message!
                        Set<ImContactId> participantImIds = getImContactNumbers(participants);
                        for (ImContactId contact : participantImIds) {
                            if (!imPermissionApi.isAllowedToSendGroupTextMessageTo(contact)) {
                                isCapable = false;
                                break;
                            }
                        }
                    } else {
                        //No contact in the array(size < 1).
                        isCapable = false;
                    }
                    break;
                case JOYN_GROUP_CONVERSATION:
                    //Group conversation.
                    isCapable = imPermissionApi
                            .isAllowedToSendGroupTextMessageTo(conversationId.getImConversationId()
                                    .asGroupId());
                    break;
                case XMS_AND_JOYN_ONE2ONE_CONVERSATION:
                    //One to One conversation.
                    isCapable = imPermissionApi.isAllowedToSendOne2OneTextMessageTo(
                            conversationId.getImConversationId().asOne2OneId());
                    break;
                default:
                    //Unknown conversation type!
                    isCapable = false;
                    break;
                }
                break;
            }
        }
        return isCapable;
    }
    
    /**
     * Checks if possible to create a group conversation with provide given
     * conversation.
     *
     * @param conversationId the one2one conversation identifier.
     *
     * @return true if possible to create a group conversation
     */
    public static boolean isAllowedToStartGroupConversation(ConversationId conversationId) {
        // Both the contact check and the permission check must pass; the one2one id is taken from
        // the given conversation.
        ImPermissionApi imPermissionApi = ApiHolder.getApis().getImPermissionApi();
        boolean canCreateGroupConversation = false;
        ImContactApi imContactApi = ApiHolder.getApis().getImContactApi();
        boolean oneToOneConv = imContactApi.isContact(conversationId
                .getImConversationId().asOne2OneId());
        if (oneToOneConv && imPermissionApi.isAllowedToStartGroupConversation()) {
            canCreateGroupConversation = true;
        }
        return canCreateGroupConversation;
    }
    /**
     * Is contact one2one.
     *
     * @param conversationId the conversationId
     * @return true if contact is one2one
     */
    public static boolean isContactOnetoOne(ConversationId conversationId) {

        ImContactApi imContactApi = ApiHolder.getApis().getImContactApi();

        return imContactApi.isContact(conversationId.getImConversationId().asOne2OneId());

    }
    /**
     * Checks if the mute option should be visible for the conversation.
     * @param conversationId under consideration
     * @return true if the conversation is a Type.JOYN_GROUP_CONVERSATION group chat that is not muted
     */

    public static boolean getMuteChatVisibility(ConversationId conversationId) {
        if (conversationId.getType() != ConversationId.Type.JOYN_GROUP_CONVERSATION) {
            // Not a group chat.
            return false;
        }

        // A group chat shows the mute option only while it is not already muted.
        boolean isMuted = ApiHolder.getApis().getConversationManager().isGroupChatMuted(
                conversationId);
        return !isMuted;
    }

    /**
     * Checks if possible to invite contacts to the given group conversation.
     *
     * @param conversationId the group conversation identifier.
     *
     * @return true if possible to invite contacts to the group conversation
     */
    public static boolean isAllowedToInviteContactsToGroupConversation(
            ConversationId conversationId) {
        ImPermissionApi imPermissionApi = ApiHolder.getApis().getImPermissionApi();
        return imPermissionApi.isAllowedToInviteContactsToGroupConversation(conversationId
                .getImConversationId().asGroupId());
    }
}
