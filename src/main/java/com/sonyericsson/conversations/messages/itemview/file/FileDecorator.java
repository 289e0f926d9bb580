/*
 * Static helpers that fill in file message item views with file size and transfer status text,
 * thumbnails, and cancel and retry buttons. Status text is chosen from the message's file status,
 * with separate mappings for sent and received messages and a fallback to the status name read
 * from message storage. Thumbnail helpers take the first slide of the message's slideshow, or for
 * invites the file icon kept in storage. They tag the image view with the content Uri and content
 * type and load the image through the caller's Glide request manager. decorateCancelButton builds
 * a fresh FileCancelHandler on every call.
 */
package com.sonyericsson.conversations.messages.itemview.file;

import android.content.Context;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.android.mms.model.ImageModel;
import com.android.mms.model.SlideModel;
import com.android.mms.model.VideoModel;
import com.bumptech.glide.RequestManager;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.model.JoynMessage;
import com.sonyericsson.conversations.util.FileSize;
import com.sonyericsson.conversations.util.ImageHandler;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.exception.ImPersistentStorageException;
import com.velnenor.jms.message.ImFileMessage;

/**
 * Helper class for decorating file message item views with both text and visual content.
 */
public final class FileDecorator {

    /**
     * FileSize picks a unit for the message's file size. The number, in the short decimal format,
     * and the unit's string are then inserted into the conversation_file_size template.
     */
    public static String getFormattedFileSize(Context context, ImFileMessage joynFileMessage) {
        FileSize fileSize = FileSize.newInstance(joynFileMessage.mFileSize);
        String fileSizeUnit = context.getString(fileSize.mUnit.getUnitResId());
        return context.getString(R.string.conversation_file_size,
                fileSize.getFormattedSize(FileSize.SHORT_DECIMAL_FORMAT), fileSizeUnit);
    }

    public static void decorateCancelButton(JoynMessage joynMessage,
            ImConversationId conversationId, ImageButton cancelButton) {
        // A new handler is created for each call and not stored here; when the service is
        // connected, the click listener it installs keeps it reachable.
        FileCancelHandler handler = new FileCancelHandler(conversationId, joynMessage, cancelButton);
        handler.startFileCancelHandling();
    }

    /**
     * Returns the status to the Joyn file transfer in message.
     *
     * @param context The context holding the resources.
     * @param message The Joyn message to get the status from.
     * @return SpannableStringBuilder describing the status.
     */
    public static SpannableStringBuilder getStatusText(Context context, JoynMessage message) {
        SpannableStringBuilder statusBuilder;
        // Direction decides the wording. ACCEPTING maps to the sending text for a sent message but
        // to the received text for an incoming one. Some statuses, such as INVITED or
        // REJECTED_MAX_SIZE, only have an entry on the incoming side and otherwise fall through to
        // the default.
        if (message.isSentMessage()) {
            statusBuilder = new SpannableStringBuilder();
            // For sent messages the failures split into several texts. FAILED_DATA_TRANSFER,
            // FAILED_INITIATION, FAILED_INVITATION_DELIVERY and FAILED_SEND give the upload-failed
            // text, plain FAILED and most rejections give the network-failure text, and
            // REJECTED_LOW_SPACE gives the low-memory text. User, system and plain aborts are all
            // reported as cancelled.
            switch (message.getImFileMessageStatus()) {
                case INITIATING:
                    statusBuilder.append(context
                            .getString(
                                    R.string.conversations_strings_filetransfer_status_pending_outgoing));
                    break;
                case STARTED:
                case ACCEPTING:
                    statusBuilder.append(
                            context.getString(R.string.conversations_strings_sending_txt));
                    break;
                case QUEUED:
                    statusBuilder.append(
                            context.getString(R.string.conversations_strings_queued_for_sending_txt));
                    break;
                case PAUSED:
                case PAUSED_BY_SYSTEM:
                case PAUSED_BY_USER:
                    statusBuilder.append(context
                            .getString(
                                    R.string.conversations_strings_filetransfer_status_paused_outgoing));
                    break;
                case TRANSFERRED:
                    statusBuilder.append(context.getString(
                            R.string.conversations_strings_message_details_status_sent_txt));
                    break;
                case REJECTED_BY_REMOTE:
                case ABORTED_BY_REMOTE:
                    statusBuilder
                            .append(context
                                    .getString(
                                            R.string.conversations_strings_filetransfer_status_upload_canceled_by_remote));
                    break;
                case FAILED_DATA_TRANSFER:
                case FAILED_INITIATION:
                case FAILED_INVITATION_DELIVERY:
                case FAILED_SEND:
                    statusBuilder.append(context
                            .getString(
                                    R.string.conversations_strings_filetransfer_media_upload_failed));
                    break;
                case REJECTED_BY_INACTIVITY:
                    statusBuilder.append(
                            context.getString(R.string.conversations_strings_filetransfer_status_timed_out));
                    break;
                case REJECTED_BY_SECONDARY_DEVICE:
                case REJECTED_SPAM:
                case REJECTED_MEDIA_FAILED:
                case REJECTED_MAX_FILE_TRANSFERS:
                case FAILED:
                    statusBuilder.append(context.getString(
                            R.string.conversations_strings_filetransfer_upload_status_failed_by_netw));
                    break;
                case REJECTED_LOW_SPACE:
                    statusBuilder.append(context.getString(
                            R.string.conversations_strings_filetransfer_status_failed_low_memory));
                    break;
                case REJECTED_BY_USER:
                case REJECTED_BY_SYSTEM:
                case ABORTED_BY_USER:
                case ABORTED_BY_SYSTEM:
                case ABORTED:
                    statusBuilder.append(context.getString(
                            R.string.conversation_strings_message_details_status_cancelled_outgoing));
                    break;
                case INVITATION_DELIVERED:
                case FILE_DOWNLOADED:
                    // Even FILE_DOWNLOADED is checked against isImFileMessageDownloaded, so the
                    // status alone does not decide between the downloaded and delivered texts.
                    String status = message.isImFileMessageDownloaded()
                            ? context.getString(
                                    R.string.conversations_strings_message_details_status_downloaded_txt)
                            : context.getString(
                                    R.string.conversations_strings_message_details_status_delivered_txt);
                    statusBuilder.append(status);
                    break;
                default:
                    // A status without a mapping shows the raw status name fetched from storage
                    // instead of localized text.
                    statusBuilder.append(getStatusName(message));
                    break;
            }
        } else {
            statusBuilder = new SpannableStringBuilder();
            // For incoming messages, FAILED_INITIATION, FAILED_DATA_TRANSFER, FAILED_FILE_DOWNLOAD
            // and FAILED_SAVING all end in the same download-failed text. REJECTED_BY_USER shows
            // the declined text here, whereas a sent message with that status shows the cancelled
            // text.
            switch (message.getImFileMessageStatus()) {
                case INVITED:
                    statusBuilder.append(context.getString(
                            R.string.conversations_strings_filetransfer_status_pending_incomming));
                    break;
                case ACCEPTING:
                    statusBuilder.append(context.getString(
                            R.string.conversations_strings_message_details_status_received_txt));
                    break;
                case INITIATING:
                case STARTED:
                    statusBuilder.append(
                            context.getString(
                                    R.string.conversations_strings_filetransfer_status_inprogress_incomming));
                    break;
                case PAUSED:
                case PAUSED_BY_SYSTEM:
                case PAUSED_BY_USER:
                    statusBuilder.append(context
                            .getString(
                                    R.string.conversations_strings_filetransfer_status_paused_incoming));
                    break;
                case TRANSFERRED:
                    statusBuilder.append(context.getString(
                            R.string.conversations_strings_message_details_status_received_txt));
                    break;
                case FAILED_INITIATION:
                case FAILED_DATA_TRANSFER:
                    statusBuilder.append(context.getString(
                            R.string.conversations_strings_filetransfer_media_download_failed));
                    break;
                case FAILED_FILE_DOWNLOAD:
                    statusBuilder
                            .append(context.getString(
                                    R.string.conversations_strings_filetransfer_media_download_failed));
                    break;
                case REJECTED_BY_INACTIVITY:
                    statusBuilder.append(
                            context.getString(R.string.conversations_strings_filetransfer_status_timed_out));
                    break;
                case REJECTED_BY_USER:
                case REJECTED_BY_REMOTE:
                    statusBuilder.append(context
                            .getString(
                                    R.string.conversations_strings_filetransfer_status_declined_incomming));
                    break;
                case REJECTED:
                case REJECTED_MEDIA_FAILED:
                case REJECTED_MAX_FILE_TRANSFERS:
                case REJECTED_SPAM:
                case FAILED:
                    statusBuilder.append(context.getString(
                            R.string.conversations_strings_filetransfer_download_status_failed_by_netw));
                    break;
                case REJECTED_BY_SYSTEM:
                case ABORTED_BY_USER:
                case ABORTED_BY_SYSTEM:
                case ABORTED:
                    statusBuilder.append(context.getString(
                            R.string.conversation_strings_message_details_status_cancelled_incoming));
                    break;
                case FAILED_SAVING:
                    statusBuilder.append(context.getString(
                            R.string.conversations_strings_filetransfer_media_download_failed));
                    break;
                case REJECTED_LOW_SPACE:
                    statusBuilder.append(context.getString(
                            R.string.conversations_strings_filetransfer_status_failed_low_memory));
                    break;
                case REJECTED_MAX_SIZE:
                    statusBuilder.append(
                            context.getString(
                                    R.string.conversations_strings_filetransfer_status_declined_due_to_max_limit));
                    break;
                default:
                    statusBuilder.append(getStatusName(message));
                    break;
            }
        }
        // A new builder is created on every call, so a caller can add spans to it without touching
        // text shown elsewhere.
        return statusBuilder;
    }


    /**
     * The status is read again from message storage by message id rather than taken from the
     * message object, and its toString is returned. A storage failure yields an empty string, so
     * nothing is appended.
     */
    private static String getStatusName(JoynMessage message) {
        String result;

        try {
            // get status name
            result = ApiHolder.getApis().getImMessageStorageApi().getFileMessageStatus(
                    message.getMessageId()).toString();
        } catch (ImPersistentStorageException e) {
            result = "";
        }

        return result;
    }

    /**
     * Loads a blurred preview from the file icon that message storage holds for the message id.
     * When storage has no icon, the view is left unchanged; a storage error instead shows the
     * generic white file drawable.
     */
    public static void decorateInviteThumbnail(RequestManager requestManager,
            JoynMessage joynMessage, ImageView imageView) {

        try {
            String messageId = joynMessage.getMessageId();
            Uri fileIcon = ApiHolder.getApis().getImMessageStorageApi().getFileIcon(messageId);
            if (fileIcon != null) {
                ImageHandler.loadPreviewImageThumbnailBlurred(requestManager, fileIcon, imageView);
            }
        } catch (ImPersistentStorageException e) {
            imageView.setImageResource(R.drawable.conv_fileshare_generic_file_white);
        }
    }

    /**
     * Decorates imageview with the correct thumbnail. Only supposed to be used on image or video
     * visual content types.
     *
     * @param message          The MMS message/model which holds the infomration about the attached file
     * @param imageView        The {@link ImageView} to set the thumbnail in
     * @param requestManager   The Glide request manager used to load the thumbnail
     */
    public static void decorateThumbnail(RequestManager requestManager,
            JoynMessage message, ImageView imageView) {

        // Only the first slide is used, so the message must have at least one. When a slide has
        // both an image and a video, the image takes precedence.
        final SlideModel slideModel =
                message.mSlideshowModel.get(0);

        if (slideModel.hasImage()) {
            populateImageThumbnail(slideModel.getImage(), imageView, requestManager);
        } else if (slideModel.hasVideo()) {
            populateVideoThumbnail(requestManager, slideModel.getVideo(), imageView);
        } else {
            // A slide with neither image nor video is reported through ErrorUtil together with the
            // message Uri instead of having anything loaded.
            ErrorUtil.handleUnsupportedCase(
                    "Message '" + message.mUri.toString()
                            + " does not contain visual content");
        }
    }

    /**
     * Decorates the retry button for file transfer messages, this is just hidden if the message
     * is not 1-1 file transfer or an incoming message
     *
     * @param conversationId {@link ConversationId} for the conversation the message belongs to.
     */
    public static void decorateRetryButton(JoynMessage joynMessage, ConversationId conversationId,
            ImageButton retryButton) {
        // For example, a sent message in a one-to-one conversation shows the button. A received
        // message, or any message in a JOYN_GROUP_CONVERSATION, hides it with GONE so it takes no
        // layout space.
        if (isOutgoingOne2OneFileTransfer(joynMessage, conversationId)) {
            retryButton.setVisibility(View.VISIBLE);
        } else {
            retryButton.setVisibility(View.GONE);
        }
    }

    private static boolean isOutgoingOne2OneFileTransfer(JoynMessage joynMessage,
            ConversationId conversationId) {
        // Any conversation type other than JOYN_GROUP_CONVERSATION counts as one-to-one here.
        return conversationId.getType() != ConversationId.Type.JOYN_GROUP_CONVERSATION
                && joynMessage.isSentMessage();
    }

    private static void populateImageThumbnail(ImageModel imageModel, ImageView imageView,
            RequestManager requestManager) {
        Uri uri = imageModel.getUri();
        final String contentType = imageModel.getContentType();
        // The Uri and content type are stored on the image view under the attachment tag keys, so
        // later code can read the attachment off the view itself.
        imageView.setTag(R.id.mms_attachment_icon, uri);
        imageView.setTag(R.id.mms_attachment_caption, contentType);
        ImageHandler.loadImageThumbnail(requestManager, uri, imageView, contentType);
    }

    public static void populateVideoThumbnail(RequestManager requestManager, VideoModel videoModel,
            ImageView imageView) {
        Uri videoUri = videoModel.getUri();
        String identifier = videoModel.getContentType();
        imageView.setTag(R.id.mms_attachment_icon, videoUri);
        imageView.setTag(R.id.mms_attachment_caption, identifier);
        // The placeholder is set before the asynchronous load starts, so the view shows it rather
        // than whatever image it held before.
        imageView.setImageResource(R.drawable.thumbnail_loading_placeholder);
        ImageHandler.loadVideoThumbnail(requestManager, videoUri, imageView);
    }

}
