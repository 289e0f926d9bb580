/*
 * Listens for message and conversation events from the IM storage and conversation APIs and turns
 * them into notification objects. handleNotification routes each one: ImTextNotification instances
 * go through the batching JmsMessageNotificationHandler, and all others go straight to the
 * notification manager proxy. Received text, geolocation and group invitation notifications are
 * sent to the batching handler directly. Failure statuses first remove the existing notification
 * for that message id and then post a failure notification. cleanup undoes the registrations from
 * the constructor and stops the batching thread.
 */
package com.sonyericsson.conversations.notifications;

import com.sonyericsson.conversations.ApiHolder;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.ImGroupConversationId;
import com.velnenor.jms.ImOne2OneConversationId;
import com.velnenor.jms.conversation.ImConversationApi;
import com.velnenor.jms.conversation.ImConversationReceptionEventListener;
import com.velnenor.jms.environment.ImEnvironmentApi;
import com.velnenor.jms.exception.ImPersistentStorageException;
import com.velnenor.jms.message.ImChatMessage;
import com.velnenor.jms.message.ImChatMessageEventListener;
import com.velnenor.jms.message.ImFileMessage;
import com.velnenor.jms.message.ImFileMessageAcceptRejectListener;
import com.velnenor.jms.message.ImFileMessageEventListener;
import com.velnenor.jms.message.ImGeolocMessage;
import com.velnenor.jms.message.ImMessageStorageApi;
import com.velnenor.jms.message.ImTextMessage;
import com.velnenor.jms.message.ImUndeliveredMessageEventListener;
import com.velnenor.jms.message.ImUserMessage;

final class JmsNotificationHandler implements ImConversationReceptionEventListener,
        ImChatMessageEventListener, ImFileMessageAcceptRejectListener,
        ImFileMessageEventListener, ImUndeliveredMessageEventListener {

    /**
     * Used to look up the message behind an id carried by status, progress and accept events.
     */
    private final ImMessageStorageApi mImMessageStorageApi;
    private final ImConversationApi mImConversationApi;

    /**
     * Time of the last incoming file progress update that was accepted. It is a single field
     * shared by all file transfers.
     */
    private long mLastFileProgressTime = 0;
    /**
     * Owns the handler thread and registers itself for connection status as soon as it is built.
     */
    private JmsMessageNotificationHandler mTextMsgHandler;

    /**
     * Creates an instance of JMS notification handler
     * @param imMessageStorageApi The ImMessageStorageApi for this subscriber
     * @param imConversationApi The ImConversationApi for this subscriber
     * @param imEnvironmentApi The ImEnvironmentApi for this app
     * @param notificationManager NotificationService to generate the notifications to end user
     */
    JmsNotificationHandler(ImMessageStorageApi imMessageStorageApi,
            ImConversationApi imConversationApi, ImEnvironmentApi imEnvironmentApi, NotificationService.NotificationManagerProxy notificationManager) {

        mImMessageStorageApi = imMessageStorageApi;
        mImConversationApi = imConversationApi;

        // Created before registering this object as a listener, so mTextMsgHandler is set by the
        // time any event arrives.
        mTextMsgHandler = new JmsMessageNotificationHandler(notificationManager,
                imEnvironmentApi);

        // Registration passes this object, so events can arrive on the APIs' threads as soon as
        // these calls return.
        mImMessageStorageApi.registerMessageEventListener(this);
        mImConversationApi.registerConversationEventListener(this);
    }

    /**
     * Status callback for chat messages. s is the message id, used both for the storage lookup and
     * as the key for removing its notification.
     */
    @Override
    public void onStatusUpdate(ImConversationId imConversationId, String s, ImChatMessage.Status status) {
        ImTextMessage imTextMessage;
        try {
            // A storage exception is logged as an error. A null result or any other throwable ends
            // the call without logging.
            try {
                imTextMessage = mImMessageStorageApi.getTextMessage(s);
                if (null == imTextMessage) {
                    return;
                }
            } catch (ImPersistentStorageException e) {
                LogUtil.log("ImTextMessage not found for ImConversation '").add(imConversationId)
                        .add("' msg '").add(s).add("'").flushAsError(e);
                return;
            }
        } catch (Throwable throwable) {
            //catch all unexpected throwables...
            return;
        }

        switch (status) {
            case FAILED_DISPLAY:
            case FAILED_DELIVERY:
            case FAILED_SEND:
            case FAILED:
            case REJECTED:
                // Removes any existing notification for this message id before the failure
                // notification is posted.
                ApiHolder.getApis().getNotificationManager().removeSpecificNotification(s);
                handleNotification(new ImTextMessageFailNotification(imTextMessage, imConversationId,
                        imTextMessage.getLocalTimestamp(), status),
                        NotificationManagerApi.NotificationType.JOYN_FAILED, false);
                break;
            default:
                //nothing to do
        }
    }

    @Override
    public void onTextMessageReceived(ImConversationId imConversationId, ImTextMessage imTextMessage) {
        // Sent straight to the batching handler, so bursts of incoming messages are grouped and
        // alert at most once per flush.
        ImTextNotification imTextNotification = new ImTextNotification(imTextMessage,
                imConversationId, imTextMessage.getLocalTimestamp());
        mTextMsgHandler.addItem(imTextNotification,
                NotificationManagerApi.NotificationType.RECEIVED_MESSAGE, false);
    }

    @Override
    public void onGeolocMessageReceived(ImConversationId imConversationId,
            final ImGeolocMessage imGeolocMessage) {
        ImGeolocNotification imGeolocNotification = new ImGeolocNotification(imGeolocMessage,
                imConversationId, imGeolocMessage.getLocalTimestamp());
        mTextMsgHandler.addItem(imGeolocNotification,
                NotificationManagerApi.NotificationType.RECEIVED_MESSAGE, false);
    }

    @Override
    public void onFileMessageInvitationReceived(ImConversationId imConversationId,
            ImInvitationStatus imInvitationStatus, ImFileMessage imFileMessage) {
        // Maps the invitation status to a notification. Auto-rejections become a JOYN_FAILED
        // notification, a pending local response becomes an INVITED file notification, spam and
        // auto-accept produce nothing, and any other status is reported through ErrorUtil.
        switch (imInvitationStatus) {
            case AUTO_REJECTED_FILE_EXCEEDS_MAX_SIZE:
            case AUTO_REJECTED_NOT_ENOUGH_SPACE_TO_DOWNLOAD_FILE:
            case AUTO_REJECTED_TOO_MANY_SESSIONS_ALLOCATED:
            case AUTO_REJECTED_UNKNOWN_REASON:
            case AUTO_REJECTED_MEDIA_FAILED:
            case AUTO_REJECTED_BY_USER:
            case AUTO_REJECTED_BY_SECONDARY_DEVICE:
            case AUTO_REJECTED_BY_TIMEOUT:
            case AUTO_REJECTED_BY_REMOTE:
            case AUTO_REJECTED_BY_SYSTEM:
                handleNotification(new ImFileInvitationFailNotification(imFileMessage,
                        imConversationId, imFileMessage.getLocalTimestamp(),
                        imInvitationStatus), NotificationManagerApi.NotificationType
                        .JOYN_FAILED, false);
                break;
            case PENDING_LOCAL_RESPONSE:
                handleNotification(new ImFileNotification(imFileMessage, imConversationId,
                        imFileMessage.getLocalTimestamp(), ImFileNotification.FileMessageState.INVITED),
                        NotificationManagerApi.NotificationType.RECEIVED_MESSAGE, false);
                break;
            case AUTO_REJECTED_SPAM:
                //do nothing
                break;
            case AUTO_ACCEPTED:
                break;
            default:
                ErrorUtil.handleUnsupportedCase("Detected unsupported im file invitation " +
                        "status " + imInvitationStatus + "!");
                break;
        }
    }

    @Override
    public void onGroupConversationInvitationReceived(ImGroupConversationId imGroupConversationId,
            ImInvitationStatus status, ImTextMessage imTextMessage) {
        // Accepted and pending invitations go through the batching handler. Auto-accepted ones are
        // marked silent, so only a pending invitation can alert.
        switch (status) {
            case AUTO_ACCEPTED:
            case PENDING_LOCAL_RESPONSE:
                mTextMsgHandler.addItem(new ImGroupInvitationNotification(imTextMessage,
                        imGroupConversationId, imTextMessage.getLocalTimestamp()),
                        NotificationManagerApi.NotificationType.RECEIVED_MESSAGE,
                        (status == ImInvitationStatus.AUTO_ACCEPTED) ? true : false);
                break;
            case AUTO_REJECTED_BY_SYSTEM:
            case AUTO_REJECTED_TOO_MANY_SESSIONS_ALLOCATED:
            case AUTO_REJECTED_UNKNOWN_REASON:
            case AUTO_REJECTED_BY_USER:
            case AUTO_REJECTED_BY_SECONDARY_DEVICE:
            case AUTO_REJECTED_BY_TIMEOUT:
            case AUTO_REJECTED_BY_REMOTE:
                handleNotification(new ImConversationInvitationFailNotification(imTextMessage,
                        imGroupConversationId, imTextMessage.getLocalTimestamp(), status),
                        NotificationManagerApi.NotificationType.JOYN_FAILED, false);
                break;
            case AUTO_REJECTED_SPAM:
                //do nothing
                break;
            default:
                ErrorUtil.handleUnsupportedCase("Detected unsupported im conversation " +
                        "invitation status " + status + "!");
                break;
        }
    }

    @Override
    public void onUndeliveredImUserMessagesDetected(ImOne2OneConversationId imOne2OneConversationId) {
        // When the settings say undelivered messages are always resent, no notification is made.
        if (ApiHolder.getApis().getSettingsManager().shouldAlwaysResendUndeliveredMessage()) {
            // No notification should be generated, it will be resent automatically
            return;
        }
        // There is no message to take a timestamp from, so the detection time is used.
        long when = System.currentTimeMillis();
        handleNotification(new ImUndeliveredNotification(imOne2OneConversationId, when),
                NotificationManagerApi.NotificationType.JOYN_FAILED, false);
    }

    /**
     * Undoes the constructor's registrations and quits the batching thread. Notifications still
     * queued on that thread are handled before it stops, because quitSafely lets messages that are
     * already due run. Delayed ones are dropped.
     */
    public final void cleanup() {
        mImMessageStorageApi.unregisterMessageEventListener(this);
        mImConversationApi.unregisterConversationEventListener(this);
        mTextMsgHandler.mHandler.getLooper().quitSafely();
        if (null != mTextMsgHandler.mImEnvironmentApi) {
            mTextMsgHandler.mImEnvironmentApi.unregisterConnectionStatusListener(
                    mTextMsgHandler);
        }
    }

    @Override
    public void onProgressUpdate(ImConversationId imConversationId, String s, long currentFileSizeAmount) {

        ImFileMessage imFileMessage;
        // A null result is turned into a NullPointerException so that a null and a failed lookup
        // share one warning-and-return path.
        try {
            imFileMessage = mImMessageStorageApi.getFileMessage(s);
            if (null == imFileMessage) {
                throw new NullPointerException();
            }
        } catch (Throwable throwable) {
            LogUtil.log("ImFileMessage not found for ImConversation '").add(imConversationId)
                    .add("' msg '").add(s).add("'").flushAsWarning();
            return;
        }

        // Progress is only shown for incoming transfers.
        if (imFileMessage.getDirection() == ImUserMessage.Direction.OUTGOING) {
            //no notification for outgoing messages
            return;
        }

        // Only partial updates are throttled. An update whose size equals the full file size
        // always passes, so the final progress is never dropped.
        if (currentFileSizeAmount != imFileMessage.mFileSize) {
            long currentTimeMillis = System.currentTimeMillis();
            // At most one partial update is accepted per 500 ms window. For example, with accepted
            // updates at t=1000, the one at t=1300 is dropped and the one at t=1600 is accepted.
            // The window is shared, so updates from two transfers can crowd each other out.
            if (currentTimeMillis - mLastFileProgressTime < 500) {
                //only accept progress updates every half a second
                return;
            } else {
                mLastFileProgressTime = currentTimeMillis;
            }
        }
        ImFileNotification imFileNotification = new ImFileNotification(
                imFileMessage, imConversationId, imFileMessage.getLocalTimestamp(),
                ImFileNotification.FileMessageState.IN_PROGRESS);
        imFileNotification.updateCurrentFileSize(currentFileSizeAmount);
        // Progress notifications are always silent, so repeated updates do not alert.
        handleNotification(imFileNotification, NotificationManagerApi.NotificationType.RECEIVED_MESSAGE, true);
    }

    @Override
    public void onStatusUpdate(ImConversationId imConversationId, String s, ImFileMessage.Status status) {
        ImFileMessage imFileMessage;
        try {
            imFileMessage = mImMessageStorageApi.getFileMessage(s);
            if (null == imFileMessage) {
                throw new NullPointerException();
            }
        } catch (Throwable throwable) {
            LogUtil.log("ImFileMessage not found for ImConversation '").add(imConversationId)
                    .add("' msg '").add(s).add("'").flushAsWarning();
            return;
        }

        // s is the message id. Each failure status removes the notification shown for it before a
        // failure notification is posted.
        switch (status) {
            // Only outgoing transfers aborted by the user get a failure notification
            case ABORTED_BY_USER:
                // The existing notification is removed for both directions, but only an outgoing
                // transfer gets a failure notification.
                ApiHolder.getApis().getNotificationManager().removeSpecificNotification(s);
                if (imFileMessage.getDirection() == ImUserMessage.Direction.OUTGOING) {
                    handleNotification(new ImFileMessageFailNotification(imFileMessage, imConversationId,
                                    imFileMessage .getLocalTimestamp(), status),
                            NotificationManagerApi.NotificationType.JOYN_FAILED, false);
                }
                break;
            case ABORTED:
            case REJECTED_BY_USER:
            case REJECTED_MEDIA_FAILED:
            case REJECTED_BY_REMOTE:
            case REJECTED_BY_SYSTEM:
            case REJECTED_LOW_SPACE:
            case REJECTED_MAX_SIZE:
            case REJECTED_BY_INACTIVITY:
            case REJECTED_MAX_FILE_TRANSFERS:
            case ABORTED_BY_SYSTEM:
            case ABORTED_BY_REMOTE:
            case FAILED_FILE_DOWNLOAD:
            case FAILED_SAVING:
            case FAILED_SEND:
            case FAILED:
            case FAILED_DATA_TRANSFER:
            case FAILED_INITIATION:
            case FAILED_INVITATION_DELIVERY:
                String messageId = s;
                ApiHolder.getApis().getNotificationManager().removeSpecificNotification(messageId);
                handleNotification(new ImFileMessageFailNotification(imFileMessage, imConversationId,
                                imFileMessage.getLocalTimestamp(), status),
                        NotificationManagerApi.NotificationType.JOYN_FAILED, false);
                break;
            case TRANSFERRED:
                // The TRANSFERRED case gives a FINISHED notification only for incoming files.
                // Completed outgoing transfers produce nothing.
                if (ImUserMessage.Direction.OUTGOING == imFileMessage.getDirection()) {
                    break;
                }
                ImFileNotification imFileNotification = new ImFileNotification(imFileMessage,
                        imConversationId, imFileMessage.getLocalTimestamp(),
                        ImFileNotification.FileMessageState.FINISHED);
                handleNotification(imFileNotification, NotificationManagerApi.NotificationType.RECEIVED_MESSAGE, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onFileMessageAccepted(ImConversationId imConversationId, String s) {
        ImFileMessage imFileMessage;
        try {
            imFileMessage = mImMessageStorageApi.getFileMessage(s);
            if (null == imFileMessage) {
                throw new NullPointerException();
            }
        } catch (Throwable throwable) {
            LogUtil.log("ImFileMessage not found for ImConversation '").add(imConversationId)
                    .add("' msg '").add(s).add("'").flushAsWarning();
            return;
        }
        // The accepted state is shown silently, since the user has already taken action on this
        // transfer.
        ImFileNotification imFileNotification = new ImFileNotification(imFileMessage,
                imConversationId, imFileMessage.getLocalTimestamp(),
                ImFileNotification.FileMessageState.ACCEPTED);
        handleNotification(imFileNotification,
                NotificationManagerApi.NotificationType.RECEIVED_MESSAGE, true);
    }

    @Override
    public void onFileMessageRejected(String messageId) {
        // A rejected file only clears its existing notification. No new notification is posted.
        ApiHolder.getApis().getNotificationManager().removeSpecificNotification(messageId);
    }

    private void handleNotification(final ImNotification imNotification, NotificationManagerApi.NotificationType type, boolean silent) {
        // Only ImTextNotification instances are batched. Every other type, including file, failure
        // and undelivered notifications, is added at once through the proxy from ApiHolder.
        if (imNotification instanceof ImTextNotification) {
            mTextMsgHandler.addItem(imNotification, type, silent);
        } else {
            ApiHolder.getApis().getNotificationManagerProxy().add(
                    imNotification, type, silent);
        }
    }

}
