/*
 * Marks messages as read on the IntentService worker thread when a notification action fires.
 * onHandleIntent acts only on the mark-as-read action and takes one of two paths. If the intent
 * carries a message URI, that single message is marked through NotificationUtil. Otherwise it uses
 * the conversation id: every incoming unread IM message of that conversation is marked through the
 * IM conversation API, and then NotificationUtil.markXmsMessagesAsRead is called for the same
 * conversation.
 */
package com.sonyericsson.conversations.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import com.android.mms.MmsConfig;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.exception.ImServiceException;
import com.velnenor.jms.message.ImMessageStorageApi;
import com.velnenor.jms.message.ImUserMessage;

/**
 * A service for setting messages as read from a notification action.
 * Should only be called on unread messages.
 */
public class MarkAsReadNotificationActionService extends IntentService {

    /**
     * The service name.
     */
    private static final String SERVICE_NAME = MarkAsReadNotificationActionService.class.getName();

    /**
     * The package name of this intent service.
     */
    private static final String PACKAGE_NAME
            = MarkAsReadNotificationActionService.class.getPackage().getName();

    /**
     * Intent action to be able to set any unread message as read.
     */
    public static final String INTENT_ACTION_MARK_AS_READ = PACKAGE_NAME + ".mark_as_read";

    /**
     * Extra key in the intent to use for the uri of the message to be put as read.
     */
    public static final String INTENT_EXTRA_MESSAGE_URI = PACKAGE_NAME + ".intent_extra_message_uri";

    /**
     * Extra key in the intent to use for the conversation id of the
     * messages to be set as read.
     */
    public static final String INTENT_EXTRA_CONVERSATION_ID =
            PACKAGE_NAME + ".intent_extra_conversation_id";

    /**
     * Creates the service.
     */
    public MarkAsReadNotificationActionService() {
        // IntentService uses this name for its worker thread.
        super(SERVICE_NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }
        if (INTENT_ACTION_MARK_AS_READ.equals(intent.getAction())) {
            Uri messageUri = intent.getParcelableExtra(INTENT_EXTRA_MESSAGE_URI);
            // A URI takes precedence: when it is present, the conversation id and reply flag are
            // never read.
            if (messageUri != null) {
                NotificationUtil.markMessageAsRead(messageUri, getApplicationContext());
            } else {
                ConversationId convId =
                        (ConversationId) intent.getSerializableExtra(
                                MarkAsReadNotificationActionService.INTENT_EXTRA_CONVERSATION_ID);
                // This extra is read by the literal key "isReplyMessage", not a constant of this
                // class, so senders must use that exact string. It defaults to false and is only
                // forwarded to markXmsMessagesAsRead.
                boolean isReplyMsg =
                        intent.getBooleanExtra("isReplyMessage", false);
                if (convId != null) {
                    ImMessageStorageApi msgStorageApi =
                            ApiHolder.getApis().getImMessageStorageApi();
                    // If the storage API or the IM conversation id is missing, IM marking is
                    // skipped, but the markXmsMessagesAsRead call below still runs.
                    if (msgStorageApi != null && convId.getImConversationId() != null) {
                        ImConversationId imConversationId = convId.getImConversationId();
                        try {
                            // All incoming unread IM messages are fetched and then filtered by
                            // equality with this conversation's id, so messages of other
                            // conversations stay unread.
                            for (Pair<ImConversationId, ImUserMessage> messagePair :
                                    msgStorageApi.getIncomingUnreadUserMessages()) {
                                if (messagePair.first.equals(imConversationId)) {
                                    ImUserMessage message = messagePair.second;
                                    // Plain text and geolocation messages are marked through the
                                    // text API. Every other MIME type, including a null one, goes
                                    // to the file API.
                                    if ("text/plain".equals(message.getMimeType())
                                            || "application/geoloc".equals(message.getMimeType())) {
                                        ApiHolder.getApis().getImConversationApi()
                                                .markTextMessageAsRead(
                                                        imConversationId, message.getId());
                                    } else {
                                        ApiHolder.getApis().getImConversationApi()
                                                .markFileMessageAsRead(
                                                        imConversationId, message.getId());
                                    }
                                }
                            }
                        } catch (ImServiceException e) {
                            // The exception ends the loop, so messages after the failing one stay
                            // unread. It is only logged, and the markXmsMessagesAsRead call below
                            // still happens.
                            LogUtil.e("Failed to retrieve/mark unread messages", e);
                        }
                    }
                    NotificationUtil.markXmsMessagesAsRead(
                            getApplicationContext(), convId, isReplyMsg);
                }
            }
        } else {
            // An intent with any other action is dropped; it is logged only when MmsConfig.DEBUG
            // is set.
            if (MmsConfig.DEBUG) {
                LogUtil.d("Mark as read called without proper action on intent, need to define if "
                        + "message should be read.");
            }
        }
    }
}
