/*
 * Turns RCS chat and file-transfer events into updates to the message store and calls to
 * registered message listeners. Each instance entry point follows the same order. When debug is on
 * it logs first, then it changes MessageStorageManager state by dropping cached messages or
 * recording or clearing ongoing transfer sizes. It then fetches the listeners of the matching type
 * from that same store. It never calls listeners directly: it posts one Runnable to the callback
 * Handler with the captured list and converted status, and posts nothing when the list is empty.
 * The two group delivery info methods are static and only log.
 */
package com.velnenor.jms.message;

import android.os.Handler;

import com.garvivan.services.rcs.chat.ChatLog;
import com.garvivan.services.rcs.filetransfer.FileTransfer;
import com.garvivan.services.rcs.groupdelivery.GroupDeliveryInfo;
import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.ImGroupConversationId;
import com.velnenor.jms.ImOne2OneConversationId;
import com.velnenor.jms.util.LogUtil;

import java.util.List;

/**
 * Handles messaging events.
 */
public class RcsMessageEventHandler {
    /**
     * Single shared store for the message cache, ongoing transfer sizes and listener lists; every
     * instance method reads or writes it.
     */
    public MessageStorageManager mMessageStorageManager;
    /**
     * Every listener notification is posted here, so listeners run on this handler's thread and in
     * the order the posts were made.
     */
    public Handler mCallbackHandler;

    /**
     * @param callbackHandler Handler to be used for listener callbacks.
     * @param messageStorageManager Storage for messages and message event listeners.
     */
    public RcsMessageEventHandler(Handler callbackHandler,
                                  MessageStorageManager messageStorageManager) {
        mMessageStorageManager = messageStorageManager;
        mCallbackHandler = callbackHandler;
    }

    /**
     * Handles a chat message status change. SENDING and QUEUED evict the message from the cache,
     * and this happens for every mime type because it runs before the text/plain filter. After
     * that filter, only ImChatMessageEventListener instances are told, with a status built from
     * both the RCS status and the reason code.
     */
    public final void onRcsChatMessageStatusChanged(final ImConversationId imConversationId,
            final String mimeType, final String imMsgId,
            final ChatLog.Message.Content.Status rcsStatus,
            ChatLog.Message.Content.ReasonCode rcsReasonCode) {
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(imConversationId).add(" mimeType ").add(mimeType)
                    .add(" msg ").add(imMsgId).add(" rcsStatus ").add(rcsStatus)
                    .add(" rcsReasonCode ").add(rcsReasonCode).flushAsDebug();
        }
        // Any status other than SENDING or QUEUED leaves the cache untouched.
        switch (rcsStatus) {
        case SENDING:
        case QUEUED:
            mMessageStorageManager.removeMessageFromCache(imMsgId);
            break;
        default:
            // no-op
            break;
        }
        // The constant is on the left, so a null mimeType counts as non-text and the method
        // returns instead of throwing.
        if (!"text/plain".equals(mimeType)) {
            return;
        }
        final List<ImChatMessageEventListener> listeners =
                mMessageStorageManager.getMessageEventListeners(ImChatMessageEventListener.class);
        // The listeners are fetched before the status is converted, so nothing is converted when
        // nobody listens.
        if (listeners.isEmpty()) {
            return;
        }
        // The conversion runs on the caller's thread; the Runnable only reads the final value.
        final ImChatMessage.Status imStatus =
                ConvertUtil.asChatMessageStatus(rcsStatus, rcsReasonCode);
        // The Runnable walks the list fetched above, so a listener registered after this point is
        // not told about this update.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ImChatMessageEventListener listener : listeners) {
                    listener.onStatusUpdate(imConversationId, imMsgId, imStatus);
                }
            }
        });
    }

    /**
     * Tells the undelivered message listeners, on the callback handler's thread, that messages of
     * the conversation were not delivered.
     */
    public final void handleUndeliveredMessages(final ImOne2OneConversationId conversationId) {
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(conversationId).flushAsDebug();
        }
        final List<ImUndeliveredMessageEventListener> listeners =
                mMessageStorageManager.getMessageEventListeners(
                        ImUndeliveredMessageEventListener.class);
        if (listeners.isEmpty()) {
            return;
        }
        // The notifier keeps the list fetched here, so the same snapshot rule applies as for the
        // other posts.
        mCallbackHandler.post(new UndeliveredImMessageNotifier(this, listeners, conversationId));
    }

    /**
     * Static and uses no instance state. It only logs when debug is on and touches neither the
     * cache nor any listener.
     */
    public static void onRcsChatMessageGroupDeliveryInfoChanged(
            ImGroupConversationId imGroupConversationId, String imMsgId,
            GroupDeliveryInfo.Status rcsStatus, GroupDeliveryInfo.ReasonCode rcsReasonCode) {
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(imGroupConversationId).add(" msg ").add(imMsgId)
                    .add(" rcsStatus ").add(rcsStatus).add(" rcsReasonCode ").add(rcsReasonCode)
                    .flushAsDebug();
        }
    }

    /**
     * STARTED and PAUSED leave storage alone, so a recorded progress size survives a pause.
     * INITIATING, QUEUED and TRANSFERRED evict the cached message and then fall into default,
     * which clears the ongoing size. Any other state only clears the size. For example,
     * TRANSFERRED removes message and size, while PAUSED keeps both. File status listeners are
     * told about every state, including ACCEPTING and REJECTED.
     */
    public final void onRcsFiletransferStateChanged(final ImConversationId imConversationId,
            final String imMsgId, FileTransfer.State rcsState,
            FileTransfer.ReasonCode rcsReasonCode) {
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(imConversationId).add(" msg ").add(imMsgId)
                    .add(" rcsState ").add(rcsState).add(" rcsReasonCode ").add(rcsReasonCode)
                    .flushAsDebug();
        }
        switch (rcsState) {
        case STARTED:
        case PAUSED:
            break;
        case INITIATING:
        case QUEUED:
        case TRANSFERRED:
            // This case must stay directly above default with no break: these three states need
            // both the eviction and the size clearing.
            mMessageStorageManager.removeMessageFromCache(imMsgId);
            // fall through
        default:
            mMessageStorageManager.clearOngoingFileTransferSize(imMsgId);
            break;
        }
        // notify the accept/reject listeners
        if (rcsState == FileTransfer.State.ACCEPTING) {
            // The accept/reject post is queued before the status post below, on the same handler,
            // so accept/reject listeners run first.
            onFileMessageAccepted(imConversationId, imMsgId);
        } else if (rcsState == FileTransfer.State.REJECTED) {
            onFileMessageRejected(imConversationId, imMsgId);
        }

        final List<ImFileMessageEventListener> listeners =
                mMessageStorageManager.getMessageEventListeners(ImFileMessageEventListener.class);
        if (listeners.isEmpty()) {
            return;
        }
        // Converted from both state and reason code, after the accept/reject dispatch.
        final ImFileMessage.Status imState =
                ConvertUtil.asFileMessageStatus(rcsState, rcsReasonCode);
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ImFileMessageEventListener listener : listeners) {
                    listener.onStatusUpdate(imConversationId, imMsgId, imState);
                }
            }
        });
    }

    /**
     * Called only for the ACCEPTING state. It posts to ImFileMessageAcceptRejectListener
     * separately from the general file status listeners.
     */
    private void onFileMessageAccepted(final ImConversationId imConversationId,
            final String imMsgId) {
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(imConversationId).add(" msg ").add(imMsgId)
                    .flushAsDebug();
        }
        final List<ImFileMessageAcceptRejectListener> listeners =
            mMessageStorageManager.getMessageEventListeners(
                    ImFileMessageAcceptRejectListener.class);
        if (listeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ImFileMessageAcceptRejectListener listener : listeners) {
                    listener.onFileMessageAccepted(imConversationId, imMsgId);
                }
            }
        });
    }

    /**
     * Called only for REJECTED. Listeners receive just the message id; the conversation id is used
     * only for logging.
     */
    private void onFileMessageRejected(ImConversationId imConversationId, final String imMsgId) {
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(imConversationId).add(" msg ").add(imMsgId)
                    .flushAsDebug();
        }
        final List<ImFileMessageAcceptRejectListener> listeners =
            mMessageStorageManager.getMessageEventListeners(
                    ImFileMessageAcceptRejectListener.class);
        if (listeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ImFileMessageAcceptRejectListener listener : listeners) {
                    listener.onFileMessageRejected(imMsgId);
                }
            }
        });
    }

    /**
     * Static. Like the chat variant, it only logs and changes no state.
     */
    public static void onRcsFileTransferGroupDeliveryInfoChanged(
            ImGroupConversationId imGroupConversationId, String imMsgId,
            GroupDeliveryInfo.Status rcsStatus, GroupDeliveryInfo.ReasonCode rcsReasonCode) {
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(imGroupConversationId).add(" msg ").add(imMsgId)
                    .add(" rcsStatus ").add(rcsStatus).add(" rcsReasonCode ").add(rcsReasonCode)
                    .flushAsDebug();
        }
    }

    /**
     * Unlike the other entry points it does not log.
     */
    public final void onRcsFileTransferProgressUpdate(final ImConversationId imConversationId,
            final String imMsgId, final long currentSize) {
        // The size is stored before the listener check, so the store tracks progress even when
        // nobody listens. The state handler clears it again for every state except STARTED and
        // PAUSED.
        mMessageStorageManager.setOngoingFileTransferSize(imMsgId, currentSize);
        final List<ImFileMessageEventListener> listeners =
                mMessageStorageManager.getMessageEventListeners(ImFileMessageEventListener.class);
        if (listeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ImFileMessageEventListener listener : listeners) {
                    listener.onProgressUpdate(imConversationId, imMsgId, currentSize);
                }
            }
        });
    }
}
