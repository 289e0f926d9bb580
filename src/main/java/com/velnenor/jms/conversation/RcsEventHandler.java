/*
 * Turns callbacks from the RCS chat and file-transfer services into notifications for this
 * library's listeners and into storage refreshes. On a connection-status change it registers the
 * four RCS event listeners once per connection and drops them on disconnect. It then forwards the
 * status to the setting, contact, permission, message-storage, conversation-id and intent
 * managers. Each incoming invitation or message callback follows the same steps: query the RCS
 * service, re-cache the sender's display name, convert ids and states into library types, post
 * listener callbacks to mCallbackHandler, then signal conversation and message storage. Listener
 * lists are read on the calling thread, while the callbacks run later on the handler's thread.
 */
package com.velnenor.jms.conversation;

import static com.velnenor.jms.util.LogUtil.DEBUG;
import static com.velnenor.jms.util.LogUtil.d;
import static com.velnenor.jms.util.LogUtil.e;
import static com.velnenor.jms.util.LogUtil.enter;
import static com.velnenor.jms.util.LogUtil.log;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.garvivan.services.rcs.Geoloc;
import com.garvivan.services.rcs.RcsServiceException;
import com.garvivan.services.rcs.chat.ChatLog;
import com.garvivan.services.rcs.chat.ChatMessage;
import com.garvivan.services.rcs.chat.ChatService;
import com.garvivan.services.rcs.chat.GroupChat;
import com.garvivan.services.rcs.contact.ContactId;
import com.garvivan.services.rcs.filetransfer.FileTransfer;
import com.garvivan.services.rcs.filetransfer.FileTransferService;
import com.velnenor.jms.ConversationIdManager;
import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.ImGroupConversationId;
import com.velnenor.jms.ImOne2OneConversationId;
import com.velnenor.jms.contact.ContactManager;
import com.velnenor.jms.contact.ImContactId;
import com.velnenor.jms.environment.ConnectionStatusReader;
import com.velnenor.jms.environment.ImEnvironmentApi;
import com.velnenor.jms.environment.RcsConnectionStatusChanger;
import com.velnenor.jms.intent.RcsIntentProcessor;
import com.velnenor.jms.intent.RcsIntentServiceApi;
import com.velnenor.jms.message.ImFileMessage;
import com.velnenor.jms.message.ImGeolocMessage;
import com.velnenor.jms.message.ImTextMessage;
import com.velnenor.jms.message.ImUserMessage;
import com.velnenor.jms.message.MessageStorageManager;
import com.velnenor.jms.message.RcsMessageEventHandler;
import com.velnenor.jms.permission.PermissionManager;
import com.velnenor.jms.setting.SettingManager;

import java.util.List;

/**
 * Receives events from Rcs API and processes them.
 */
public class RcsEventHandler implements RcsIntentServiceApi {

    /**
     * Set only after all four RCS event listeners have been registered on a connected status. It
     * is reset on disconnect or disable, so the next connected status registers them again. It is
     * read and written only while holding the lock on mConnectionStatusReader.
     */
    private boolean mAchievedFirstConnection = false;

    public ConversationIdManager mConversationIdManager;
    public ConversationManager mConversationManager;
    public MessageStorageManager mMessageStorageManager;
    public ContactManager mContactManager;
    public PermissionManager mPermissionManager;
    public RcsMessageEventHandler mRcsMessageEventHandler;
    private SettingManager mSettingManager;

    public ChatService mRcsChatService;
    public FileTransferService mRcsFileTransferService;

    /**
     * These four listener fields start null and are filled lazily on the first connected status. A
     * non-null field means that listener was added to its service without an exception.
     */
    public RcsOne2OneChatEventListener mRcsOne2OneChatEventListener;
    public RcsOne2OneFileTransferEventListener mRcsOne2OneFileTransferEventListener;
    public RcsGroupChatListener mRcsGroupChatListener;
    public RcsGroupFileTransferEventListener mRcsGroupFileTransferEventListener;
    /**
     * The constructor does not assign this field, so it must be set before onRcsServiceUp is
     * called.
     */
    public RcsConnectionStatusChanger mRcsConnectionStatusChanger;
    private ConnectionStatusReader mConnectionStatusReader;

    public RcsIntentProcessor mRcsIntentProcessor;

    /**
     * Android Handler that receives every listener callback. The callbacks therefore run on its
     * thread, possibly after the posting method has already returned.
     */
    public Handler mCallbackHandler;

    /**
     * Only stores collaborators and builds the intent processor. No RCS listener is registered
     * until onConnectionStatusChanged sees a connected status.
     */
    public RcsEventHandler(ConnectionStatusReader connectionStatusReader,
            Handler callbackHandler,
            ConversationManager conversationManager,
            MessageStorageManager messageStorageManager,
            ContactManager contactManager,
            PermissionManager permissionManager,
            SettingManager settingManager,
            ConversationIdManager conversationIdManager,
            ChatService chatService,
            FileTransferService fileTransferService,
            RcsMessageEventHandler rcsMessageEventHandler) {

        mConnectionStatusReader = connectionStatusReader;

        mCallbackHandler = callbackHandler;
        mConversationManager = conversationManager;
        mMessageStorageManager = messageStorageManager;
        mContactManager = contactManager;
        mPermissionManager = permissionManager;
        mSettingManager = settingManager;

        mConversationIdManager = conversationIdManager;
        mRcsChatService = chatService;
        mRcsFileTransferService = fileTransferService;
        mRcsMessageEventHandler = rcsMessageEventHandler;
        // The intent processor gets this instance and the same reader object whose lock guards
        // listener registration.
        mRcsIntentProcessor = new RcsIntentProcessor(this, connectionStatusReader);
    }

    /**
     * Notifies implementation about connection status change.
     * Dynamically sets/resets
     * {@link #mRcsOne2OneChatEventListener}
     * {@link #mRcsOne2OneFileTransferEventListener}
     * {@link #mRcsGroupChatListener}
     * {@link #mRcsGroupFileTransferEventListener}
     * <p>
     * Forwards the status change notification to:
     * {@link SettingManager} {@link ContactManager} {@link PermissionManager}
     * {@link MessageStorageManager} {@link ConversationIdManager} {@link RcsIntentProcessor}
     */
    public final void onConnectionStatusChanged(ImEnvironmentApi.ConnectionStatus connectionStatus) {

        if (DEBUG) {
            log("ConnectionStatus ").add(connectionStatus).flushAsDebug();
        }

        // Set / Remove / Replace listener.
        synchronized (mConnectionStatusReader) {
            // Locking on the shared status reader stops registration and clearing from
            // interleaving with other code that synchronizes on the same object. Statuses other
            // than the four listed leave the listeners untouched, but they are still forwarded to
            // the managers after the lock.
            switch (connectionStatus) {
                case IMS_CONNECTED:
                case SERVICE_CONNECTED:
                    // Each listener is created into a local, added to its service, and only then
                    // stored in its field, so a failed addEventListener leaves that field null.
                    // Example: if the group chat registration throws, the two one-to-one fields
                    // stay set and the flag stays false. The next connected status then retries
                    // only the two group registrations.
                    if (!mAchievedFirstConnection) {
                        if (DEBUG) {
                            d("First connection achieved.");
                        }
                        try {
                            // One to one chat stack event registrations.
                            if (mRcsOne2OneChatEventListener == null) {
                                RcsOne2OneChatEventListener mRcsOne2OneChatEventListener1 = new RcsOne2OneChatEventListener(this);
                                mRcsChatService.addEventListener(mRcsOne2OneChatEventListener1);
                                mRcsOne2OneChatEventListener = mRcsOne2OneChatEventListener1;
                                if (DEBUG) {
                                    d("Rcs one to one chat event listener registered sucessfully.");
                                }
                            }
                            // One to one file transfer stack event registrations.
                            if (mRcsOne2OneFileTransferEventListener == null) {
                                RcsOne2OneFileTransferEventListener mRcsOne2OneFileTransferEventListener1 = new RcsOne2OneFileTransferEventListener(this);
                                mRcsFileTransferService.addEventListener(mRcsOne2OneFileTransferEventListener1);
                                mRcsOne2OneFileTransferEventListener = mRcsOne2OneFileTransferEventListener1;
                                if (DEBUG) {
                                    d("Rcs one to one file transfer event listener registered sucessfully.");
                                }
                            }
                            // Group chat stack event registrations.
                            if (mRcsGroupChatListener == null) {
                                RcsGroupChatListener mRcsGroupChatListener1 = new RcsGroupChatListener(this);
                                mRcsChatService.addEventListener(mRcsGroupChatListener1);
                                mRcsGroupChatListener = mRcsGroupChatListener1;
                                if (DEBUG) {
                                    d("Rcs group chat event listener registered sucessfully.");
                                }
                            }
                            // Group file transfer stack event registrations.
                            if (mRcsGroupFileTransferEventListener == null) {
                                RcsGroupFileTransferEventListener mRcsGroupFileTransferEventListener1 = new RcsGroupFileTransferEventListener(this);
                                mRcsFileTransferService.addEventListener(mRcsGroupFileTransferEventListener1);
                                mRcsGroupFileTransferEventListener = mRcsGroupFileTransferEventListener1;
                                if (DEBUG) {
                                    d("Rcs group file transfer event listener registered sucessfully.");
                                }
                            }
                            // Reached only if none of the four registrations threw. Otherwise the
                            // exception is logged, the flag stays false, and the method still
                            // forwards the status.
                            mAchievedFirstConnection = true;
                        } catch (RcsServiceException e) {
                            // In case we can't register an event handler then we cannot handle
                            // incoming events.
                            e("Failed to handle first connection!", e);
                        }
                    }
                    break;
                case SERVICE_DISCONNECTED:
                case SERVICE_DISABLED:
                    // Clearing the four fields together with the flag makes the next IMS_CONNECTED
                    // or SERVICE_CONNECTED create and add four new listener instances.
                    mRcsOne2OneChatEventListener = null;
                    mRcsOne2OneFileTransferEventListener = null;
                    mRcsGroupChatListener = null;
                    mRcsGroupFileTransferEventListener = null;
                    mAchievedFirstConnection = false;
                    if (DEBUG) {
                        d("Stale rcs event listeners cleared sucessfully.");
                    }
                    break;
            }
        }

        // Clear stale RCS service configuration.
        mSettingManager.onConnectionStatusChange(connectionStatus);
        // Cache display names or evict stale contact ids.
        mContactManager.onConnectionStatusChange(connectionStatus);
        // Set / Remove / Replace listener.
        mPermissionManager.onConnectionStatusChange(connectionStatus);
        // Free referenced messages.
        mMessageStorageManager.onConnectionStatusChange(connectionStatus);
        // Free referenced conversation Ids.
        mConversationIdManager.onConnectionStatusChange(connectionStatus);
        // Forward to the intent processor.
        mRcsIntentProcessor.onConnectionStatusChange(connectionStatus);
    }

    /**
     * Delegates to mRcsConnectionStatusChanger, so a service-up signal has an effect only through
     * that object. That field must be assigned first.
     */
    @Override
    public final void onRcsServiceUp() {
        if (DEBUG) {
            enter();
        }
        mRcsConnectionStatusChanger.onPossibleConnectionStatusChange();
    }

    /**
     * Hands the intent directly to the intent processor on the calling thread. intent.getAction()
     * is read only for the debug log.
     */
    @Override
    public final void pushRcsIntentForProcessing(final Intent intent) {
        if (DEBUG) {
            log("action ").add(intent.getAction()).flushAsDebug();
        }
        mRcsIntentProcessor.pushRcsIntentForProcessing(intent);
    }

    /**
     * Provisioning changes go only to the setting and contact managers, settings first. The
     * listener registrations and the other managers are not touched.
     */
    @Override
    public final void onProvisioningDataChanged() {
        if (DEBUG) {
            enter();
        }

        // Forward notification to setting manager.
        mSettingManager.onProvisioningDataChanged();
        // Forward notification to contact manager.
        mContactManager.onProvisioningDataChanged();
    }

    /**
     * An RcsServiceException from any RCS query leaves the method before anything is posted or
     * refreshed. When isLastRcsInvitation is true, the display name is still re-cached and
     * conversation storage refreshed, but no reception listener hears of the invitation.
     */
    @Override
    public final void onRcsGroupChatInvitationReceived(String rcsChatId, boolean isLastRcsInvitation) throws RcsServiceException {
        if (DEBUG) {
            log("rcsGroupChatId ").add(rcsChatId)
                    .add(" isRestart ").add(isLastRcsInvitation)
                    .flushAsDebug();
        }
        // 1. Query RCS details.
        GroupChat rcsGroupChat = mRcsChatService.getGroupChat(rcsChatId);
        ContactId rcsInviter = rcsGroupChat.getRemoteContact();
        GroupChat.State rcsState = rcsGroupChat.getState();
        GroupChat.ReasonCode rcsReasonCode = rcsGroupChat.getReasonCode();
        String subject = rcsGroupChat.getSubject();
        long timestamp = rcsGroupChat.getTimestamp();
        if (DEBUG) {
            log("rcsInviter ").add(rcsInviter)
                    .add(" rcsChatId ").add(rcsChatId)
                    .add(" rcsState ").add(rcsState).add("/").add(rcsReasonCode)
                    .add(" timestamp ").add(timestamp)
                    .flushAsDebug();
        }
        // 2. Cache RCS details based on new init status.
        mContactManager.tryToReCacheDisplayName(rcsInviter);
        // 3. Forward details through listener.
        if (!isLastRcsInvitation) {
            // A static factory turns the inviter and the chat subject into an incoming subject
            // text message. The listener receives that message together with the group
            // conversation id and the converted invitation status.
            ImContactId imInviter = mContactManager.asContactId(rcsInviter);
            // Create an ImConversationId.
            ImGroupConversationId conversationId = mConversationIdManager.asConversationId(rcsChatId);
            // ConvertUtil maps the RCS state and reason-code pair to a single library invitation
            // status.
            ImConversationReceptionEventListener.ImInvitationStatus imStatus = ConvertUtil.asInvitationStatus(rcsState, rcsReasonCode);
            ImTextMessage imMessage = MessageStorageManager.asIncomingGroupChatSubjectMessage(timestamp,
                    imInviter, subject);

            // Propagate the invitation to the reception listeners.
            final List<ImConversationReceptionEventListener> listeners = mConversationManager.getConversationEventListeners(ImConversationReceptionEventListener.class);
            // The listener list is fetched on the calling thread. The posted Runnable captures it
            // along with the converted values and calls each listener later on mCallbackHandler's
            // thread. The storage refresh below can therefore run before any listener sees the
            // invitation.
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (ImConversationReceptionEventListener listener : listeners) {
                        listener.onGroupConversationInvitationReceived(conversationId, imStatus, imMessage);
                    }
                }
            });
        }
        // 4. Update conversation storage.
        mConversationManager.mConversationStorageManager.onContentProviderChange();
    }

    /**
     * Same shape as the group invitation path, but listeners are always notified. It reads the
     * transfer details, re-caches the sender's name, builds an incoming file message and posts the
     * invitation. It then refreshes conversation storage and the message storage of the resolved
     * conversation.
     */
    @Override
    public final void onRcsFileTransferInvitationReceived(String rcsFileTransferId) throws RcsServiceException {

        if (DEBUG) {
            log("rcsFileTransferId ").add(rcsFileTransferId).flushAsDebug();
        }

        // 1. Query RCS details.
        FileTransfer rcsFileTransfer = mRcsFileTransferService.getFileTransfer(rcsFileTransferId);
        // An RcsServiceException from getFileTransfer or from these reads exits the method before
        // caching, posting or refreshing anything.
        ContactId rcsInviter = rcsFileTransfer.getRemoteContact();
        String rcsChatId = rcsFileTransfer.getChatId();
        FileTransfer.State rcsState = rcsFileTransfer.getState();
        FileTransfer.ReasonCode rcsReasonCode = rcsFileTransfer.getReasonCode();
        String mimeType = rcsFileTransfer.getMimeType();
        Uri file = rcsFileTransfer.getFile();
        String fileName = rcsFileTransfer.getFileName();
        long rcsFileSize = rcsFileTransfer.getFileSize();
        long timestamp = rcsFileTransfer.getTimestamp();
        long timestampSent = rcsFileTransfer.getTimestampSent();
        Uri rcsFileIcon = rcsFileTransfer.getFileIcon();
        if (DEBUG) {
            log("rcsFileTransferId ").add(rcsFileTransferId)
                    .add(" rcsInviter ").add(rcsInviter)
                    .add(" rcsChatId ").add(rcsChatId)
                    .add(" rcsState ").add(rcsState).add("/").add(rcsReasonCode)
                    .add(" mimeType ").add(mimeType)
                    .add(" file ").add(file)
                    .add(" fileName ").add(fileName)
                    .add(" fileSize ").add(rcsFileSize)
                    .add(" timestamp ").add(timestamp)
                    .add(" timestampSent ").add(timestampSent)
                    .add(" hasFileIcon ").add(rcsFileIcon != null)
                    .flushAsDebug();
        }

        // 2. Cache.
        mContactManager.tryToReCacheDisplayName(rcsInviter);

        // 3. Prepare.
        ImContactId imFileInviter = mContactManager.asContactId(rcsInviter);
        // The conversation id is resolved from both the chat id and the inviter's library contact
        // id. The same id is used for the listener callback and for the message storage refresh.
        ImConversationId conversationId = mConversationIdManager.asConversationId(rcsChatId, imFileInviter);
        ImConversationReceptionEventListener.ImInvitationStatus imInvitationStatus = ConvertUtil.asInvitationStatus(rcsState, rcsReasonCode);
        ImFileMessage imFileMessage = mMessageStorageManager.asIncomingMessage(timestamp, timestampSent, imFileInviter, rcsFileTransferId, mimeType, file, fileName, rcsFileSize);

        // Notify file invitation listeners.
        final List<ImConversationReceptionEventListener> listeners = mConversationManager.getConversationEventListeners(ImConversationReceptionEventListener.class);
        // Posting instead of calling directly makes listener code run on mCallbackHandler's
        // thread, with the list fetched before posting.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ImConversationReceptionEventListener listener : listeners) {
                    listener.onFileMessageInvitationReceived(conversationId, imInvitationStatus, imFileMessage);
                }
            }
        });
        // 4. Update conversation storage.
        mConversationManager.mConversationStorageManager.onContentProviderChange();
        // 5. Update message storage.
        mMessageStorageManager.onContentProviderChange(conversationId);
    }

    /**
     * Handles only text/plain and application/geoloc messages. Any other mime type is logged and
     * the method returns after the display-name re-cache, but before listeners are notified or
     * either storage is refreshed.
     */
    @Override
    public final void onRcsChatMessageReceived(String rcsChatMessageId, String mimeType) throws RcsServiceException {

        if (DEBUG) {
            log("rcsChatMessageId ").add(rcsChatMessageId)
                    .add(" mimeType ").add(mimeType)
                    .flushAsDebug();
        }
        // 1. get message details.
        ChatMessage rcsChatMessage = mRcsChatService.getChatMessage(rcsChatMessageId);
        // The author's display name is re-cached before the other fields are read, so this happens
        // even when the mime type is later rejected.
        ContactId rcsAuthor = rcsChatMessage.getRemoteContact();

        // 2. Reload cache.
        mContactManager.tryToReCacheDisplayName(rcsAuthor);

        String rcsChatId = rcsChatMessage.getChatId();
        String content = rcsChatMessage.getContent();
        Uri sharedLocationPicture = rcsChatMessage.getSharedLocationPicture();

        ChatLog.Message.Content.Status rcsStatus = rcsChatMessage.getStatus();
        ChatLog.Message.Content.ReasonCode rcsReasonCode = rcsChatMessage.getReasonCode();
        long timestamp = rcsChatMessage.getTimestamp();
        long timestampSent = rcsChatMessage.getTimestampSent();
        if (DEBUG) {
            log("rcsChatMessageId ").add(rcsChatMessageId)
                    .add("rcsAuthor ").add(rcsAuthor)
                    .add(" rcsChatId ").add(rcsChatId)
                    .add(" rcsStatus ").add(rcsStatus).add("/").add(rcsReasonCode)
                    .add(" mimeType ").add(mimeType)
                    .add(" timestamp ").add(timestamp)
                    .add(" timestampSent ").add(timestampSent)
                    .flushAsDebug();
        }

        // 3. generate values based on chat message details.
        ImContactId imChatMessageAuthor = mContactManager.asContactId(rcsAuthor);
        // Resolved from the chat id plus the author's library contact id, then reused for the
        // callbacks and for the message storage refresh.
        final ImConversationId conversationId = mConversationIdManager.asConversationId(rcsChatId, imChatMessageAuthor);
        final ImUserMessage msg;

        // The listener list is fetched before the mime-type check, so it is fetched even for
        // messages that are then dropped.
        final List<ImConversationReceptionEventListener> listeners = mConversationManager.getConversationEventListeners(ImConversationReceptionEventListener.class);

        // 5. Prepare the creation or update of im plain or geoloc message.
        if ("text/plain".equals(mimeType)) {
            // Plain text content is passed unchanged to build the message, which the callback
            // later casts to ImTextMessage.
            msg = mMessageStorageManager.asIncomingMessage(timestamp, timestampSent, imChatMessageAuthor, rcsChatMessageId, mimeType, content);
        } else if ("application/geoloc".equals(mimeType)) {
            // The RCS Geoloc constructor parses the geoloc content, and the shared location
            // picture URI is attached to the built message. The callback casts the result to
            // ImGeolocMessage.
            Geoloc rcsGeoloc = new Geoloc(content);
            msg = mMessageStorageManager.asIncomingMessage(timestamp, timestampSent, imChatMessageAuthor, rcsChatMessageId, mimeType, rcsGeoloc, sharedLocationPicture);
        } else {
            if (DEBUG) {
                log("Unsupported mimetype!").flushAsDebug();
            }
            // Returning here skips both storage refreshes, so this call does not signal
            // conversation or message storage for an unsupported message.
            return;
        }

        // 6. Notify im message listener.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                // The spam check is made when the posted task runs, not before posting, so the
                // storage refreshes below also happen for spam messages.
                if (ChatLog.Message.Content.ReasonCode.REJECTED_SPAM.equals(rcsReasonCode)) {
                    // Spam messages are not delivered to listeners.
                    for (ImConversationReceptionEventListener listener : listeners) {
                        if ("text/plain".equals(mimeType)) {
                        } else if ("application/geoloc".equals(mimeType)) {
                        }
                    }
                    return;
                }
                // Only the two accepted mime types reach this point. Each listener therefore gets
                // exactly one callback, and each cast matches the message type built above.
                for (ImConversationReceptionEventListener listener : listeners) {
                    if ("text/plain".equals(mimeType)) {
                        listener.onTextMessageReceived(conversationId, (ImTextMessage) msg);
                    } else if ("application/geoloc".equals(mimeType)) {
                        listener.onGeolocMessageReceived(conversationId, (ImGeolocMessage) msg);
                    }
                }
            }
        });

        // 7. Update conversation storage.
        mConversationManager.mConversationStorageManager.onContentProviderChange();
        // 8. Update message storage.
        mMessageStorageManager.onContentProviderChange(conversationId);
    }

    /**
     * Maps the RCS contact to a one-to-one conversation id and lets mRcsMessageEventHandler handle
     * its undelivered messages. Only after that are both storages refreshed; no reception listener
     * is notified here.
     */
    @Override
    public final void onRcsUndeliveredOne2OneMessagesDetected(ContactId rcsContact) throws RcsServiceException {

        if (DEBUG) {
            log("rcsContact ").add(rcsContact)
                    .flushAsDebug();
        }

        // 1. Prepare.
        ImOne2OneConversationId conversationId = mConversationIdManager.asConversationId(rcsContact);

        // 2. Forward to undelivered manager.
        mRcsMessageEventHandler.handleUndeliveredMessages(conversationId);

        // 3. Update conversation storage.
        mConversationManager.mConversationStorageManager.onContentProviderChange();
        // 4. Update message storage.
        mMessageStorageManager.onContentProviderChange(conversationId);
    }
}
