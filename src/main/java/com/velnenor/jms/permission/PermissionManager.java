/*
 * Answers IM permission questions by querying the RCS chat, file-transfer and capability services,
 * and passes contact capability changes on to registered listeners. The query methods wrap their
 * service calls so that RcsServiceException is logged as a warning, not thrown.
 * isAbleToUseGroupFallbackTechnology makes no service call. Capability updates work only after
 * onConnectionStatusChange receives a connected status: that call registers an
 * RcsContactCapabilityListener. The listener reads mContactManager, mCallbackHandler and the
 * synchronized listener set of this object to post notifications.
 */
package com.velnenor.jms.permission;

import android.os.Handler;

import com.garvivan.services.rcs.RcsServiceException;
import com.garvivan.services.rcs.capability.Capabilities;
import com.garvivan.services.rcs.capability.CapabilityService;
import com.garvivan.services.rcs.chat.ChatService;
import com.garvivan.services.rcs.chat.GroupChat;
import com.garvivan.services.rcs.chat.OneToOneChat;
import com.garvivan.services.rcs.contact.ContactService;
import com.garvivan.services.rcs.filetransfer.FileTransferService;
import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.ImGroupConversationId;
import com.velnenor.jms.ImOne2OneConversationId;
import com.velnenor.jms.contact.ContactManager;
import com.velnenor.jms.contact.ImContactId;
import com.velnenor.jms.conversation.ConversationManager;
import com.velnenor.jms.environment.ConnectionStatusReader;
import com.velnenor.jms.environment.ImEnvironmentApi;
import com.velnenor.jms.exception.ImServiceException;
import com.velnenor.jms.setting.SettingManager;
import com.velnenor.jms.util.LogUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Provides answers about contact and IM permissions.
 */
public class PermissionManager implements ImPermissionApi {
    /**
     * Package-private so that RcsContactCapabilityListener can turn RCS contact ids into
     * ImContactId.
     */
    ContactManager mContactManager;
    private ConversationManager mConversationManager;
    public SettingManager mSettingManager;

    /**
     * Guards against adding the capability listener more than once. It is set only after a
     * successful add and reset by any status other than the two connected ones.
     */
    public boolean mAchievedFirstConnection = false;
    /**
     * RcsContactCapabilityListener posts permission change notifications here, not on the
     * service's thread.
     */
    public Handler mCallbackHandler;
    public ConnectionStatusReader mConnectionStatusReader;
    public ChatService mRcsChatService;
    public ContactService mRcsContactService;
    public CapabilityService mRcsCapabilityService;
    public FileTransferService mRcsFileTransferService;
    /**
     * Holds the listener added on the first connection; any status other than the two connected
     * ones sets it to null.
     */
    public RcsContactCapabilityListener mRcsContactCapabilityListener;
    /**
     * The wrapper synchronizes add and remove. Iteration needs an explicit lock on this set, which
     * RcsContactCapabilityListener takes before copying it.
     */
    public final Set<ImContactPermissionChangeListener> mContactPermissionChangeListeners
            = Collections.synchronizedSet(new HashSet<ImContactPermissionChangeListener>());

    /**
     * Creates instance implementing permission api.
     * @param connectionStatusReader For keeping updated with rcs service connection status
     * @param callbackHandler      Handler to be used for listener callbacks
     */
    public PermissionManager(ConnectionStatusReader connectionStatusReader,
            Handler callbackHandler, SettingManager settingManager,
            ConversationManager conversationManager, ContactManager contactManager,
            ChatService rcsChatService, ContactService rcsContactService,
            FileTransferService rcsFileTransferService,
            CapabilityService rcsCapabilityService) {
        mConnectionStatusReader = connectionStatusReader;
        mCallbackHandler = callbackHandler;
        mSettingManager = settingManager;
        mConversationManager = conversationManager;
        mContactManager = contactManager;
        mRcsChatService = rcsChatService;
        mRcsContactService = rcsContactService;
        mRcsFileTransferService = rcsFileTransferService;
        mRcsCapabilityService = rcsCapabilityService;
    }

    /**
     * Registers the capability listener on the first connection. Once the connection is lost the
     * listener is dropped, as the service no longer holds it.
     */
    public final void onConnectionStatusChange(ImEnvironmentApi.ConnectionStatus connectionStatus) {
        // IMS_CONNECTED and SERVICE_CONNECTED share one path, and repeated connected statuses do
        // nothing once the flag is set. Every other status resets the flag, so the next connected
        // status adds a new listener.
        switch (connectionStatus) {
            case IMS_CONNECTED:
            case SERVICE_CONNECTED:
                if (!mAchievedFirstConnection) {
                    try {
                        RcsContactCapabilityListener listener =
                                new RcsContactCapabilityListener(this);
                        // The field and the flag are assigned only after this call returns. If it
                        // throws, the flag stays false and the next connected status tries again.
                        mRcsCapabilityService.addCapabilitiesListener(listener);
                        mRcsContactCapabilityListener = listener;
                        mAchievedFirstConnection = true;
                    } catch (RcsServiceException e) {
                        LogUtil.e("Unable to register rcs contact capabilities listener!", e);
                    }
                }
                break;
            default:
                mRcsContactCapabilityListener = null;
                mAchievedFirstConnection = false;
                break;
        }
    }

    @Override
    public final boolean isAllowedToSendOne2OneTextMessageTo(
            ImOne2OneConversationId conversationId) {
        boolean result;
        try {
            OneToOneChat oneToOneChat = mRcsChatService.getOneToOneChat(
                    ContactManager.asRcsContactId(conversationId));
            // The chat object answers for itself; a service failure while getting it or asking it
            // gives false.
            result = oneToOneChat.isAllowedToSendMessage();
        } catch (RcsServiceException e) {
            LogUtil.w(e.getMessage());
            result = false;
        }
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(conversationId).add(" ").add(result).flushAsDebug();
        }
        return result;
    }

    /**
     * Requires this device's geoloc push capability first. For a group, the loop checks
     * participants in order: a participant with capabilities and geoloc push sets true, and the
     * first one without either sets false and stops. For example, A capable and then B with null
     * capabilities gives true, then false, then break. A group whose participant map is empty
     * never enters the loop and keeps the initial false. A one-to-one conversation needs only the
     * contact's geoloc push.
     */
    @Override
    public final boolean isAllowedToSendGeolocMessageTo(ImConversationId conversationId) {
        boolean result = false;
        try {
            Capabilities myCapabilities = mRcsCapabilityService.getMyCapabilities();
            if (myCapabilities.mGeolocPush) {
                /* CHECKSTYLE.OFF: NestedIfDepth */
                if (conversationId.isGroupId()) {
                    for (ImContactId participant : mConversationManager
                            .getParticipants(conversationId.asGroupId()).keySet()) {
                        Capabilities capabilities = mRcsCapabilityService.getContactCapabilities(
                                ContactManager.asRcsContactId(participant));
                        // Null capabilities, meaning the service has none for this contact, count
                        // the same as lacking geoloc push.
                        if (capabilities != null && capabilities.mGeolocPush) {
                            result = true;
                        } else {
                            result = false;
                            break;
                        }
                    }
                } else {
                    Capabilities capabilities = mRcsCapabilityService.getContactCapabilities(
                            ContactManager.asRcsContactId(conversationId.asOne2OneId()));
                    if (capabilities != null && capabilities.mGeolocPush) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
                /* CHECKSTYLE.ON: NestedIfDepth */
            } else {
                result = false;
            }
        } catch (RcsServiceException | ImServiceException e) {
            LogUtil.w(e.getMessage());
        }
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(conversationId).add(" ").add(result).flushAsDebug();
        }
        return result;
    }

    @Override
    public final boolean isAllowedToSendOne2OneFileMessageTo(
            ImOne2OneConversationId conversationId) {
        boolean result;
        try {
            // The decision is left entirely to the file-transfer service, keyed by the RCS contact
            // id.
            result = mRcsFileTransferService.isAllowedToTransferFile(
                    ContactManager.asRcsContactId(conversationId));
        } catch (RcsServiceException e) {
            LogUtil.w(e.getMessage());
            result = false;
        }
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(conversationId).add(" ").add(result).flushAsDebug();
        }
        return result;
    }

    /**
     * Checks only the contact's reported file-transfer capability, not the file-transfer service
     * used by isAllowedToSendOne2OneFileMessageTo. Null capabilities or a service failure leave
     * the initial false.
     */
    @Override
    public final boolean isAllowedToSendInCallOne2OneFileMessageTo(
            ImOne2OneConversationId conversationId) {
        boolean result = false;
        try {
            Capabilities capabilities = mRcsCapabilityService
                    .getContactCapabilities(ContactManager.asRcsContactId(conversationId));
            if (capabilities != null && capabilities.mFileTransfer) {
                result = true;
            }
        } catch (RcsServiceException e) {
            LogUtil.w(e.getMessage());
        }
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(conversationId).add(" ").add(result).flushAsDebug();
        }
        return result;
    }

    /**
     * Uses the same service call as the file variant below, so text and file answers per contact
     * are always equal.
     */
    @Override
    public final boolean isAllowedToSendGroupTextMessageTo(ImContactId contactId) {
        boolean result;
        try {
            result = mRcsChatService.isAllowedToInitiateGroupChat(
                    ContactManager.asRcsContactId(contactId));
        } catch (RcsServiceException e) {
            LogUtil.w(e.getMessage());
            result = false;
        }
        if (LogUtil.DEBUG) {
            LogUtil.log("Contact ").add(contactId).add(" ").add(result).flushAsDebug();
        }
        return result;
    }

    /**
     * Same check as the text variant: whether a group chat may be started with this contact.
     */
    @Override
    public final boolean isAllowedToSendGroupFileMessageTo(ImContactId contactId) {
        boolean result;
        try {
            result = mRcsChatService.isAllowedToInitiateGroupChat(
                    ContactManager.asRcsContactId(contactId));
        } catch (RcsServiceException e) {
            LogUtil.w(e.getMessage());
            result = false;
        }
        if (LogUtil.DEBUG) {
            LogUtil.log("Contact ").add(contactId).add(" ").add(result).flushAsDebug();
        }
        return result;
    }

    @Override
    public final boolean isAllowedToSendGroupTextMessageTo(ImGroupConversationId conversationId) {
        boolean result;
        try {
            // The group conversation id's toString() serves as the RCS group chat id, as it does
            // in the other group methods.
            GroupChat groupChat = mRcsChatService.getGroupChat(conversationId.toString());
            result = groupChat.isAllowedToSendMessage();
        } catch (RcsServiceException e) {
            LogUtil.w(e.getMessage());
            result = false;
        }
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(conversationId).add(" ").add(result).flushAsDebug();
        }
        return result;
    }

    @Override
    public final boolean isAllowedToSendGroupFileMessageTo(ImGroupConversationId conversationId) {
        boolean result;
        try {
            // Asked of the file-transfer service by chat id, unlike the text variant, which asks
            // the group chat object.
            result = mRcsFileTransferService
                    .isAllowedToTransferFileToGroupChat(conversationId.toString());
        } catch (RcsServiceException e) {
            LogUtil.w(e.getMessage());
            result = false;
        }
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(conversationId).add(" ").add(result).flushAsDebug();
        }
        return result;
    }

    @Override
    public final boolean isAllowedToStartGroupConversation() {
        boolean result;
        try {
            // The no-argument form asks whether any group chat may be started, without naming a
            // contact.
            result = mRcsChatService.isAllowedToInitiateGroupChat();
        } catch (RcsServiceException e) {
            LogUtil.w(e.getMessage());
            result = false;
        }
        if (LogUtil.DEBUG) {
            LogUtil.log(result).flushAsDebug();
        }
        return result;
    }

    @Override
    public final boolean isAllowedToInviteContactsToGroupConversation(
            ImGroupConversationId conversationId) {
        boolean result;
        try {
            GroupChat groupChat = mRcsChatService.getGroupChat(conversationId.toString());
            result = groupChat.isAllowedToInviteParticipants();
        } catch (RcsServiceException e) {
            LogUtil.w(e.getMessage());
            result = false;
        }
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(conversationId).add(" ").add(result).flushAsDebug();
        }
        return result;
    }

    @Override
    public final boolean isAllowedToLeaveGroupConversation(ImGroupConversationId conversationId) {
        boolean result;
        try {
            GroupChat groupChat = mRcsChatService.getGroupChat(conversationId.toString());
            result = groupChat.isAllowedToLeave();
        } catch (RcsServiceException e) {
            LogUtil.w(e.getMessage());
            result = false;
        }
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(conversationId).add(" ").add(result).flushAsDebug();
        }
        return result;
    }

    @Override
    public final boolean isAbleToUseGroupFallbackTechnology(ImGroupConversationId conversationId) {
        // Always false; the debug log reports this constant.
        boolean result = false;
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(conversationId).add(" ").add(result).flushAsDebug();
        }
        return result;
    }

    @Override
    public final void tryToRequestUpdatedPermissions(ImContactId contactId) {
        if (LogUtil.DEBUG) {
            LogUtil.log("Contact ").add(contactId).flushAsDebug();
        }
        try {
            // This only sends the request and does not wait for capabilities. A failure is logged
            // and swallowed, so the caller gets no signal.
            mRcsCapabilityService.requestContactCapabilities(
                    ContactManager.asRcsContactId(contactId));
        } catch (RcsServiceException e) {
            LogUtil.w(e.getMessage());
        }
    }

    @Override
    public final void registerContactPermissionChangeListener(
            ImContactPermissionChangeListener l) {
        // Set semantics mean registering the same listener twice keeps one entry, and removing an
        // unregistered listener does nothing.
        mContactPermissionChangeListeners.add(l);
    }

    @Override
    public final void unregisterContactPermissionChangeListener(
            ImContactPermissionChangeListener l) {
        mContactPermissionChangeListeners.remove(l);
    }
}
