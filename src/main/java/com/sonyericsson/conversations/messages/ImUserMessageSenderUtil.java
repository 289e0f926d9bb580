package com.sonyericsson.conversations.messages;

import android.net.Uri;

import com.android.mms.model.ImageModel;
import com.android.mms.model.MediaModel;
import com.android.mms.model.SlideshowModel;
import com.android.mms.model.TextModel;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.model.JoynMessage;
import com.sonyericsson.conversations.util.TextUtil;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.ImOne2OneConversationId;
import com.velnenor.jms.exception.ImServiceException;
import com.velnenor.jms.message.ImMessageStorageApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Util class for sending plain message to JMS.
 */
public final class ImUserMessageSenderUtil {

    /**
     * Re-send a file message.
     *
     * @param conversationId the conversation to send the file message in.
     * @param message the file message to send
     * @throws ImServiceException if re-send could not be performed
     */
    public static void reSendImFileMessage(final ImOne2OneConversationId conversationId,
            final JoynMessage message) throws ImServiceException {
        // A wrong type is passed to the error handler; the resend below is still attempted if that
        // handler returns.
        ImMessageStorageApi.ImMessageType messageType = message.mImMsgType;
        if (messageType != ImMessageStorageApi.ImMessageType.FILE_MESSAGE) {
            ErrorUtil.handleUnsupportedCase("Wrong API usage! Only "
                    + ImMessageStorageApi.ImMessageType.FILE_MESSAGE
                    + " can be handled here. Current message type is "
                    + messageType);
        }
        ApiHolder.getApis().getImConversationApi().reSendFileMessage(conversationId,
                message.getMessageId());
    }

    /**
     * Send the given {@code message} and {@code fileUris} to the given {@code conversationId}.
     *
     * @param conversationId the conversation to send the message to
     * @param message the {@link JoynMessage} to send, this message is deleted, {@code null} if no
     *            message body should be sent
     * @param fileUris the {@link Uri}'s to send as files, {@code null} if no body should be sent
     * @throws ImServiceException when the message fails to send
     */
    public static void sendImUserMessage(final ImConversationId conversationId,
            final JoynMessage message, final List<Uri> fileUris) throws ImServiceException {

        String stringBody = null;
        List<Uri> mapUris = null;

        if (message != null) {
            final SlideshowModel slideshow = message.mSlideshowModel;
            // A non-null message must carry a slideshow, because it is read here without a null
            // check.
            final List<MediaModel> mediaModelList = slideshow.getMediaModelList();

            // Location images are sent as map uris only when the slideshow has location content
            // and sending geolocation to this conversation is allowed.
            boolean isGeolocAllowed = slideshow.hasLocationContent() && ApiHolder.getApis()
                    .getImPermissionApi().isAllowedToSendGeolocMessageTo(conversationId);

            for (MediaModel mediaModel : mediaModelList) {

                if (mediaModel instanceof ImageModel) {
                    ImageModel imageModel = (ImageModel)mediaModel;
                    if (imageModel.isLocation() && isGeolocAllowed) {

                        if (mapUris == null) {
                            mapUris = new ArrayList<Uri>();
                        }

                        final Uri imageUri = imageModel.getUri();
                        mapUris.add(imageUri);

                        if (fileUris != null) {
                            // Location images are removed from the caller's fileUris and sent after
                            // them, so that list is changed in place and must be mutable.
                            fileUris.remove(imageUri);
                        }
                    }
                }

                if (mediaModel.isText()) {
                    // When several text parts exist, the last one becomes the body.
                    stringBody = ((TextModel)mediaModel).getText();
                }
            }
        }
        if (fileUris != null) {
            // All files are sent before the text, and the first failure stops the rest, including
            // the text.
            for (Uri fileUri : fileUris) {
                sendImFileMessage(conversationId, fileUri);
            }
        }
        if (mapUris != null) {
            for (Uri mapUri : mapUris) {
                sendImFileMessage(conversationId, mapUri);
            }
        }

        if (TextUtil.containsText(stringBody)) {
            sendImTextMessage(conversationId, stringBody);
        }

        // The stored message is deleted only after every send succeeded; an exception leaves it in
        // storage.
        if (message != null && message.isStored()) {
            message.delete();
        }
    }

    private static void sendImTextMessage(final ImConversationId conversationId,
            final String stringBody) throws ImServiceException {
        ApiHolder.getApis().getImConversationApi().sendMessage(conversationId, stringBody);
    }

    /**
     * Send a file message in conversation with given {@code conversationId}.
     *
     * @param conversationId the id of the conversation to send the file message
     * @param fileUri the uri of the file to send
     * @throws ImServiceException if send was unsuccessful
     */
    public static void sendImFileMessage(final ImConversationId conversationId, final Uri fileUri)
            throws ImServiceException {
        ApiHolder.getApis().getImConversationApi().sendMessage(conversationId, fileUri);
    }
}
