package com.sonyericsson.conversations.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.sonyericsson.conversations.ApiHolder;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.conversation.ImConversationApi;
import com.velnenor.jms.exception.ImServiceException;

import java.security.InvalidParameterException;

/**
 * A service for handling message action related intents.
 *
 * Start this service to perform action tasks.
 *
 */
public class MessageActionService extends IntentService {

    private static final String PACKAGE_NAME = MessageActionService.class.getPackage().getName();

    // Some actions will be performed in this IntentService,
    // these actions must be defined as INTENT_ACTION_*
    /**
     * Start action to accept an offered file message.
     */
    public static final String INTENT_ACTION_FILE_TRANSFER_ACCEPT =
            PACKAGE_NAME + ".action_file_transfer_accept";
    /**
     * Start action to accept an offered file message and also set the accept always on the chat.
     */
    public static final String INTENT_ACTION_FILE_TRANSFER_ALWAYS_ACCEPT =
            PACKAGE_NAME + ".action_file_transfer_always_accept";

    /**
     * String intent extra key that identifies the message id.
     */
    public static final String INTENT_EXTRA_MESSAGE_ID = PACKAGE_NAME + ".intent_extra_message_id";
    /**
     * Serializable intent extra key that identifies the ImConversation ID.
     */
    public static final String INTENT_EXTRA_IM_CONVERSATION_ID =
            PACKAGE_NAME + ".intent_extra_im_conversation_id";

    private static final boolean DEBUG = LogUtil.DEBUG_LOG;

    /**
     * Construct a new instance.
     */
    public MessageActionService() {
        super("MessageActionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Fetched per intent, so a missing API fails only this intent, not the whole service.
        ImConversationApi mImConversationManager =
                ApiHolder.getApis().getImConversationApi();

        if (DEBUG) {
            LogUtil.log("Received intent: " + intent.toString()).flushAsDebug();
        }

        if (mImConversationManager == null) {
            throw new IllegalStateException(
                    "Required managers was not available to complete action");
        }

        // An intent with no extras makes getExtras return null, and the next line then throws.
        Bundle extras = intent.getExtras();
        String messageId = extras.getString(INTENT_EXTRA_MESSAGE_ID, null);
        ImConversationId conversationId =
                (ImConversationId) extras.getSerializable(INTENT_EXTRA_IM_CONVERSATION_ID);
        String action = intent.getAction();

        // Both ids are checked before the action, so a bad action with missing ids reports the
        // missing id rather than the action.
        if (messageId == null) {
            throw new InvalidParameterException(
                    "Must provide a message id by parameter " + INTENT_EXTRA_MESSAGE_ID);
        }
        if (conversationId == null) {
            throw new InvalidParameterException(
                    "Must provide a conversation id by parameter "
                            + INTENT_EXTRA_IM_CONVERSATION_ID);
        }

        try {
            // Only the plain accept action is handled; INTENT_ACTION_FILE_TRANSFER_ALWAYS_ACCEPT
            // reaches the else branch and throws.
            if (INTENT_ACTION_FILE_TRANSFER_ACCEPT.equals(action)) {
                mImConversationManager.acceptFileMessage(conversationId, messageId);
                if (DEBUG) {
                    LogUtil.log("FileMessage ").add(messageId).add(" accepted").flushAsDebug();
                }
            } else {
                throw new InvalidParameterException("Invalid action : " + action);
            }
        } catch (ImServiceException e) {
            // Service failures are only logged, so the action is dropped and not retried.
            LogUtil.log("Failed to perform '").add(action).add("' on conversation '")
                    .add(conversationId).add("' for message id '").add(messageId).add("'")
                    .flushAsError(e);
        }
    }
}
