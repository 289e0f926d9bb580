/*
 * Resends IM messages whose delivery has expired as SMS or MMS. After init registers an event
 * listener with the message storage API, each undelivered-message event runs
 * handleUndeliveredMessages on a background AsyncTask, provided the always-resend setting is on.
 * That method works only when the app is the default SMS app. It fetches the chat's expired
 * messages, drops file messages without supported MMS content, and passes the rest on for
 * resending. Text is sent as a draft SMS and files as a one-slide MMS, both on the default
 * subscription. Each sent message then has its IM delivery expiration cleared.
 */
package com.sonyericsson.conversations.ui.controller;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.SmsManager;

import com.android.mms.MmsConfig;
import com.android.mms.model.MediaModel;
import com.android.mms.model.SlideModel;
import com.android.mms.model.SlideshowModel;
import com.google.android.mms.MmsException;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.messages.util.XmsMessageSenderUtil;
import com.sonyericsson.conversations.model.MessageUtil;
import com.sonyericsson.conversations.model.MmsMessage;
import com.sonyericsson.conversations.model.SmsMessage;
import com.sonyericsson.conversations.restrictions.RestrictionsChecker;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.exception.ResizeException;
import com.velnenor.jms.ImOne2OneConversationId;
import com.velnenor.jms.conversation.ImConversationApi;
import com.velnenor.jms.exception.ImServiceException;
import com.velnenor.jms.message.ImFileMessage;
import com.velnenor.jms.message.ImMessageStorageApi;
import com.velnenor.jms.message.ImTextMessage;
import com.velnenor.jms.message.ImUndeliveredMessageEventListener;
import com.velnenor.jms.message.ImUserMessage;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Resends expired joyn messages as XMS.
 */
public final class XmsResendManager {
    /**
     * Gates only the logs for skipped messages; error logs are written regardless.
     */
    private static final boolean DEBUG = LogUtil.DEBUG_LOG;
    private Context mApplicationContext;
    private ImMessageStorageApi mImMessageStorageApi;
    /**
     * Created once per manager so that init and cleanup register and unregister the same object.
     */
    private UndeliveredMessageEventListener mUndeliveredMessageEventListener;

    public XmsResendManager(Context appContext, ImMessageStorageApi imMessageStorageApi) {
        mImMessageStorageApi = imMessageStorageApi;
        mApplicationContext = appContext;
        mUndeliveredMessageEventListener = new UndeliveredMessageEventListener();
    }

    /**
     * Does nothing when no storage API was supplied, and the same then holds for cleanup.
     */
    public final void init() {
        if (mImMessageStorageApi != null) {
            mImMessageStorageApi.registerMessageEventListener(mUndeliveredMessageEventListener);
        }
    }

    public final void cleanup() {
        if (mImMessageStorageApi != null) {
            mImMessageStorageApi.unregisterMessageEventListener(mUndeliveredMessageEventListener);
        }
    }


    /**
     * Check if there are any undelivered im messages with expire date in the past
     *
     * @param chatId one2one chat id
     */
    public final void handleUndeliveredMessages(ImOne2OneConversationId chatId) throws ImServiceException {
        if (!ApiHolder.getApis().getSettingsManager().mIsDefaultSmsApp) {
            // Do nothing if Conversations app isn't user's default messaging app
            return;
        }

        // Checked first so that the list is fetched only when at least one expired message exists.
        if (!mImMessageStorageApi.hasUserMessagesWithExpiredDelivery(chatId)) {
            // There are no undelivered ImUserMessages
            return;
        }

        final List<ImUserMessage> undeliveredMessages = mImMessageStorageApi.getUserMessagesWithExpiredDelivery(chatId);
        // An explicit iterator is used so entries can be removed while walking the list.
        final Iterator<ImUserMessage> uMsgIterator = undeliveredMessages.iterator();

        while (uMsgIterator.hasNext()) {
            final ImUserMessage userMessage = uMsgIterator.next();
            if (userMessage instanceof ImFileMessage) {
                final Uri fileUri = ((ImFileMessage) userMessage).mFile;

                final boolean fileUriHasSupportedMmsContent;
                // A file message without a URI counts as unsupported.
                if (fileUri != null) {
                    fileUriHasSupportedMmsContent = MessageUtil.isSupportedMmsContent(
                            mApplicationContext, fileUri);
                } else {
                    fileUriHasSupportedMmsContent = false;
                }

                // Removing through the iterator rather than the list avoids
                // ConcurrentModificationException; text messages and other types stay in the list.
                if (!fileUriHasSupportedMmsContent) {
                    // Don't attempt to handle ImFileMessage if the mime type of the attached content is not
                    // supported.
                    uMsgIterator.remove();
                }
            }
        }

        // If every expired message was a filtered file message, nothing is resent.
        if (undeliveredMessages.isEmpty()) {
            return;
        }

        resendJoynMessagesAsRegularMessages(chatId, undeliveredMessages);
    }

    private void resendJoynMessagesAsRegularMessages(ImOne2OneConversationId chatId,
            Collection<ImUserMessage> undeliveredMessages) {
        // Obtained once and shared by every message resent for this chat.
        final Conversation conversation = ApiHolder.getApis().getConversationManager().reuseOrCreateConversationAndGetThreadId(
                chatId);
        final ImConversationApi imConversationApi = ApiHolder.getApis().getImConversationApi();
        // Reused for each message and emptied in each finally block, so every clear call carries
        // exactly one message ID.
        final Set<String> clearDeliveryExpirationMessageIds = new HashSet<String>();
        // Messages that are neither text nor file messages are passed over without logging.
        for (ImUserMessage netMessage : undeliveredMessages) {
            if (netMessage instanceof ImTextMessage) {
                final ImTextMessage textMessage = (ImTextMessage) netMessage;
                final String messageId = textMessage.getId();
                try {
                    // A too-long text is skipped and its delivery expiration is left as it is.
                    if (RestrictionsChecker.isXmsTextTooLong(textMessage.mText) != RestrictionsChecker.ContentStatus.OK) {
                        // Don't attempt to handle ImTextMessage if it too large
                        if (DEBUG) {
                            LogUtil.log("Ignoring msg '").add(messageId).add(
                                    "' containing sms content too long ").flushAsDebug();
                        }
                    } else {
                        // The message is sent before its expiration is cleared; if sending throws
                        // MmsException, the clear is skipped.
                        sendTextMessageAsSmsMessage(textMessage, conversation);
                        clearDeliveryExpirationMessageIds.add(messageId);
                        imConversationApi.clearMessageDeliveryExpiration(clearDeliveryExpirationMessageIds);
                    }
                } catch (MmsException e) {
                    LogUtil.log("TextMessage could not be converted to SmsMessage: ").add(messageId).flushAsError(e);
                } catch (ImServiceException e) {
                    LogUtil.log("Undelivered TextMessage ").add(messageId).add(
                            " could not be deleted from sending queue").flushAsError();
                } finally {
                    // Runs even after an exception, so a failed ID never leaks into the next
                    // message's clear call.
                    clearDeliveryExpirationMessageIds.clear();
                }
            } else if (netMessage instanceof ImFileMessage) {
                final ImFileMessage fileMessage = (ImFileMessage) netMessage;
                final String messageId = fileMessage.getId();
                final Uri fileUri = fileMessage.mFile;
                try {
                    // Repeats the null and MIME test applied in handleUndeliveredMessages; a
                    // skipped file message keeps its expiration.
                    if (fileUri == null
                            || !MessageUtil.isSupportedMmsContent(mApplicationContext, fileUri)) {
                        // Don't attempt to handle ImFileMessage if the mime type of the attached content is not supported
                        if (DEBUG) {
                            LogUtil.log("Ignoring msg '").add(messageId).add(
                                    "' containing unsupported mms content: ").add(
                                    " MimeType '").add(fileMessage.getMimeType()).add("' size ").add(
                                    fileMessage.mFileSize).add(" / ").add(
                                    MmsConfig.getMaxMessageSize()).flushAsDebug();
                        }
                    } else {
                        sendFileMessageAsMmsMessage(fileMessage, conversation);
                        clearDeliveryExpirationMessageIds.add(messageId);
                        // File transfers are cleared through a different API call than text
                        // messages.
                        imConversationApi.clearFileTransferDeliveryExpiration(clearDeliveryExpirationMessageIds);
                    }
                } catch (MmsException | ResizeException e) {
                    LogUtil.log("File transfer '").add(messageId).add(
                            "' failed to convert to MmsMessage").flushAsError(e);
                } catch (IOException e) {
                    // Raised out of sendFileMessageAsMmsMessage; the message keeps its expiration.
                    LogUtil.log("Could not extract file size for msg '").add(netMessage.getId()).add("'!").flushAsError(e);

                } catch (ImServiceException e) {
                    LogUtil.log("Undelivered FileMessage ").add(messageId).add(
                            " could not be deleted from sending queue").flushAsError();
                } finally {
                    clearDeliveryExpirationMessageIds.clear();
                }
            }
        }
    }

    private void sendFileMessageAsMmsMessage(ImFileMessage fileMessage,
            Conversation conversation) throws MmsException, IOException, ResizeException {
        final String msgContentType = fileMessage.getMimeType();
        final Uri fileUri = fileMessage.mFile;
        // Guards the URI here too, turning a null into an MmsException that the caller logs.
        if (fileUri == null) {
            throw new MmsException("Unable to send Mms message as file uri is null");
        }
        final MediaModel mediaModel = MessageUtil.createMediaModel(mApplicationContext,
                fileUri, msgContentType);

        // The new slideshow is limited to the configured maximum MMS size.
        SlideshowModel slideshowModel = SlideshowModel.createNew(
                MmsConfig.getMaxMessageSize());
        // Create single slide.
        final int slideDuration = 5000;
        // A single slide holding only the file's media item, inserted at index 0.
        final SlideModel model = new SlideModel(slideDuration,
                Arrays.asList(mediaModel));
        slideshowModel.add(0, model);

        // Built as a draft and then handed to XmsMessageSenderUtil to send in the given
        // conversation.
        final MmsMessage mms = MmsMessage.createDraft(
                mApplicationContext, slideshowModel);
        // Sent on the default subscription
        mms.setSubscriptionId(SmsManager.getDefaultSmsSubscriptionId());
        XmsMessageSenderUtil.sendRegularMessage(mApplicationContext, conversation, mms);
    }

    private void sendTextMessageAsSmsMessage(ImTextMessage textMessage, Conversation conversation)
            throws MmsException {
        SmsMessage smsMessage = SmsMessage.createDraft(mApplicationContext);
        // Sent on the default subscription
        smsMessage.setSubscriptionId(SmsManager.getDefaultSmsSubscriptionId());
        // No length check here; resendJoynMessagesAsRegularMessages has already rejected texts
        // that are too long.
        smsMessage.bodyText = textMessage.mText;
        XmsMessageSenderUtil.sendRegularMessage(mApplicationContext, conversation, smsMessage);
    }

    /**
     * Listen for Message Delivery Expiration, so we can check if messages need to be
     * sent as messages instead.
     */
    private final class UndeliveredMessageEventListener
            implements ImUndeliveredMessageEventListener {

        /**
         * Called by the storage API; the setting is read on the calling thread, and all lookups
         * and sending are moved to a background task.
         */
        @Override
        public final void onUndeliveredImUserMessagesDetected(final ImOne2OneConversationId imOne2OneConversationId) {
            // Check if sending as regular message is enabled
            if (!ApiHolder.getApis().getSettingsManager().shouldAlwaysResendUndeliveredMessage()) {
                return;
            }

            // AsyncTask.execute uses the default serial executor, so repeated events are handled
            // one after another.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected final Void doInBackground(Void... params) {
                    try {
                        XmsResendManager.this.handleUndeliveredMessages(imOne2OneConversationId);
                    } catch (ImServiceException e) {
                        // Covers only failures in the check or fetch; send errors are caught per
                        // message in resendJoynMessagesAsRegularMessages.
                        LogUtil.log("Could not retrieve undelivered im messages ").flushAsError(e);
                    }
                    return null;
                }
            }.execute();
        }
    }
}
