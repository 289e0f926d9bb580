/*
 * Sends one picked file per intent as an IM file message to the conversation given in chatID,
 * working on the IntentService worker thread. request_code selects the path. Media types are first
 * checked for DRM forwardability, then sent unchanged, resized, or offered to the user through
 * ResizeDialogActivity. Contacts become a vCard and calendar entries a vCalendar file before
 * sending. Intents coming back from ResizeDialogActivity carry no request_code and use
 * resize_required instead. mImConversationId is set at the start of each intent and read by the
 * one-argument send, while the asynchronous video path captures it beforehand.
 */
package com.sonyericsson.conversations.enrichedcalling;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.messages.ImUserMessageSenderUtil;
import com.sonyericsson.conversations.ui.AttachmentItem;
import com.sonyericsson.conversations.ui.SendContactHelper;
import com.sonyericsson.conversations.ui.util.ToastUtil;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.sonyericsson.conversations.util.DrmUtil;
import com.velnenor.conversations.util.MediaUtil;
import com.google.android.mms.ContentType;
import com.velnenor.conversations.util.VCalendarUtil;
import com.velnenor.conversations.util.videotranscoder.VideoResizeProgressListener;
import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.exception.ImFileException;
import com.velnenor.jms.exception.ImServiceException;
import com.velnenor.jms.setting.ImSettingApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple service for sending a joyn file message to a recipient
 */
public class JoynFileTransferService extends IntentService {

    /**
     * Replaced at the start of every handled intent; IntentService handles intents one at a time,
     * so synchronous sends see the value for the current intent.
     */
    private ImConversationId mImConversationId;

    public JoynFileTransferService() {
        super("JoynFileTransferService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        mImConversationId = (ImConversationId) intent.getSerializableExtra("chatID");
        final Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        int requestCode = intent.getIntExtra("request_code", 0);
        // Without a stream extra there is nothing to send, and the intent is dropped silently.
        if (fileUri == null) {
            return;
        }
        switch (requestCode) {
            case AttachmentItem.TYPE_IMAGE:
            case AttachmentItem.TYPE_VIDEO:
            case AttachmentItem.TYPE_AUDIO:
            case AttachmentItem.TYPE_FILE:
            case AttachmentItem.TYPE_SKETCH:
            case AttachmentItem.TYPE_CAPTURE_PICTURE:
            case AttachmentItem.TYPE_CAPTURE_VIDEO: {
                // Content that may not be forwarded is refused with a toast and never sent.
                if (!DrmUtil.isForwardable(this, fileUri)) {
                    ToastUtil.showToast(getApplicationContext(),
                            R.string.conversations_strings_cannot_send_drm_restricted_obj_txt,
                            Toast.LENGTH_SHORT, 0);
                    return;
                }

                // Media that cannot be resized goes out unchanged, without consulting the resize
                // setting.
                boolean isResizableMedia = MediaUtil.isResizeableMedia(this, fileUri);
                if (!isResizableMedia) {
                    sendJoynMessage(fileUri);
                    return;
                } else {
                    check:
                    {
                        // Falls back to ALWAYS_RESIZE when the setting cannot be read.
                        ImSettingApi.FileResizeOption optionSetting =
                                ImSettingApi.FileResizeOption.ALWAYS_RESIZE;
                        try {
                            optionSetting = ApiHolder.getApis().getImSettingApi()
                                    .getFileResizeOption();
                        } catch (ImServiceException ex) {
                            LogUtil.log("Failed to read file resize option")
                                    .flushAsError(ex);
                        }

                        switch (optionSetting) {
                            case ALWAYS_ASK: {
                                long originalSize = MediaUtil.getUriFileSize(
                                        getApplicationContext(),
                                        fileUri);
                                // An unknown size (-1) counts as 0, so it never exceeds the
                                // estimate and leads to an unchanged send.
                                originalSize = originalSize != -1 ? originalSize : 0;

                                List<Uri> fileUriList = getFileUriList(fileUri);

                                long resizedSize = MediaUtil.getDefaultCompressionEstimate(
                                        getApplicationContext(),
                                        ApiHolder.getApis().getImFileApi(),
                                        fileUriList);

                                // For example, 3,000,000 bytes against an 800,000 estimate starts
                                // the dialog, while 500,000 against 800,000 falls through into
                                // NEVER_RESIZE and sends unchanged.
                                if (originalSize > resizedSize) {
                                    Intent resizedDialogIntent = new Intent(this,
                                            ResizeDialogActivity.class);
                                    resizedDialogIntent.putExtra("chatID", mImConversationId);
                                    resizedDialogIntent
                                            .putExtra(Intent.EXTRA_STREAM, fileUri);
                                    resizedDialogIntent.putExtra("original_size", originalSize);
                                    resizedDialogIntent.putExtra("resized_size", resizedSize);
                                    // NEW_TASK is needed to start an activity from a service
                                    // context; break check then leaves the labeled block without
                                    // sending, and the user's choice comes back later as a new
                                    // intent.
                                    resizedDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(resizedDialogIntent);
                                    break check;
                                }
                            }
                            // Reached directly, or by fall-through from ALWAYS_ASK when resizing
                            // would not save space.
                            case NEVER_RESIZE: {
                                sendJoynMessage(fileUri);
                            }
                            break;
                            case ALWAYS_RESIZE: {
                                resizeMediaAndSendJoynMessage(fileUri);
                            }
                            break;
                            default: {
                                ErrorUtil.handleUnsupportedCase(
                                        "Unknown file resize option detected '" + optionSetting
                                                + "'");
                            }
                            break;
                        }
                    }
                }
                break;
            }

            case AttachmentItem.TYPE_CONTACT: {
                long[] reffArrays = new long[1];
                // The last path segment of the picked contact URI is parsed as its numeric id and
                // turned into a single vCard.
                reffArrays[0] = Long.parseLong(fileUri.getLastPathSegment());
                Bundle vcardBundle = SendContactHelper.getVcardUri(
                        getApplicationContext(), reffArrays, 0, true);
                int errorcode = vcardBundle
                        .getInt("sendContact_error_code");
                // A nonzero code is passed to the toast helper as the message, and nothing is
                // sent.
                if (errorcode != 0) {
                    ToastUtil.showLongToastAtTop(getApplicationContext(), errorcode);
                    return;
                } else {
                    // Retrieve vCard uri from bundle and send message.
                    Uri vCardUri = vcardBundle
                            .getParcelable("sendContact_vcard_uri");
                    if (vCardUri != null) {
                        sendJoynMessage(vCardUri);
                    }
                }
                break;
            }

            case AttachmentItem.TYPE_CALENDAR: {
                Uri result = null;
                if (fileUri != null) {
                    result = VCalendarUtil.createVCalendarFileFromInputStream(
                            getApplicationContext(), fileUri);
                }
                // A null result from the vCalendar conversion means nothing is sent.
                if (result != null) {
                    sendJoynMessage(result);
                }
                break;
            }
            default: {
                // Intents from ResizeDialogActivity have no request_code, so it reads as 0; when 0
                // lands here, resize_required chooses between resizing and a plain send. Other
                // codes that match no case are ignored.
                if (requestCode == 0) {
                    boolean resize = intent.getBooleanExtra("resize_required", false);
                    if (resize) {
                        resizeMediaAndSendJoynMessage(fileUri);
                        return;
                    }
                    sendJoynMessage(fileUri);
                }
            }
        }
    }

    private void sendJoynMessage(Uri joynUri) {
        sendJoynMessage(mImConversationId, joynUri);
    }

    /**
     * Checks the file against the IM maximum size first. Over the limit, a toast is shown and the
     * send is skipped; a failed check is only logged and the send still goes ahead. Send failures
     * are logged, not shown to the user.
     */
    private void sendJoynMessage(ImConversationId conversationId, Uri joynUri) {

        try {
            if (ApiHolder.getApis().getImFileApi().isFileBiggerThanMaxSize(joynUri)) {
                ToastUtil.showLongToastAtTop(getApplicationContext(),
                        R.string.conversations_strings_joyn_max_size);
                return;
            }
        } catch (ImFileException e) {
            LogUtil.log("Could not determine if given file greater than max size!")
                    .flushAsError();
        }

        try {
            ImUserMessageSenderUtil.sendImFileMessage(conversationId, joynUri);
        } catch (ImServiceException e) {
            LogUtil.e("Unable to send ImFileMessage for ImConversationId "
                    + conversationId + ", and fileUri = " + joynUri, e);
        }
    }

    /**
     * Chooses by MIME type: video is resized asynchronously, images synchronously, and any other
     * type is sent unchanged. An unknown MIME type sends nothing.
     */
    private void resizeMediaAndSendJoynMessage(final Uri fileUri) {
        String mimeType =
                MediaUtil.getMimeType(getApplicationContext(), fileUri);
        if (mimeType == null) {
            return;
        }

        if (ContentType.isVideoType(mimeType)) {
            // This runs outside the service's worker thread, so it can outlive onHandleIntent;
            // the conversation is therefore captured here for the later send.
            final ImConversationId conversationId = mImConversationId;
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    List<Uri> uriList = new ArrayList<>(1);
                    uriList.add(fileUri);

                    MediaUtil.resizeVideo(getApplicationContext(), uriList,
                            new VideoResizeProgressListener() {
                                @Override
                                public void onStartVideoResize(Uri uri, long videoSize) {

                                }

                                @Override
                                public void onVideoResizeCompleted(Uri resizedUri) {
                                    sendJoynMessage(conversationId, resizedUri);
                                }

                                @Override
                                public void onVideoResizeElapsedTime(long progress) {

                                }

                                @Override
                                public void onVideoResizeFailed(String errorMessage) {
                                    LogUtil.e("Video resize failed for video uri "
                                            + errorMessage);

                                }
                            });
                }
            });
        } else if (ContentType.isImageType(mimeType)) {

            try {
                // If image resizing throws, only a warning is logged and the file is not sent.
                Uri resized = MediaUtil.resizeImage(fileUri,
                        ApiHolder.getApis().getImFileApi());
                sendJoynMessage(resized);
            } catch (ImServiceException e) {
                LogUtil.w("Unable to resize image: " + fileUri);
            }
        } else {
            sendJoynMessage(fileUri);
        }

    }

    /**
     * Wraps one URI in a list for the list-based size estimate and the resize dialog;
     * ResizeDialogActivity uses it too.
     */
    static List<Uri> getFileUriList(Uri fileUri) {
        List<Uri> uriList = new ArrayList<Uri>(1);
        uriList.add(fileUri);
        return uriList;
    }
}
