/*
 * Decides whether content arriving through an external send intent, or media about to be attached,
 * can go into a message, and returns EXTERNAL_SEND_ERROR_NONE or one of the error codes below.
 * checkExternalSendIntentData routes by what the intent carries: a forwarded message URI, one or
 * several content URIs, or plain text. The multiple-URI path does more than check. It drops
 * unsupported, oversized or surplus items, then rewrites msd.contentUris and msd.contentType with
 * the result, so callers must read msd after the call. checkMediaSendability is a separate entry
 * point that checks one audio or video URI against the size the message already has.
 */
package com.sonyericsson.conversations.ui;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.mms.MmsConfig;
import com.android.mms.model.MediaModel;
import com.android.mms.model.SlideshowModel;
import com.android.mms.util.VideoEditorUtil;
import com.google.android.mms.ContentType;
import com.google.android.mms.MmsException;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.model.MmsMessage;
import com.sonyericsson.conversations.model.ModelCache;
import com.sonyericsson.conversations.ui.persist.IntentData;
import com.sonyericsson.conversations.util.DrmUtil;
import com.sonyericsson.conversations.util.MediaUtil;
import com.sonyericsson.conversations.util.VCardUtil;

import java.util.ArrayList;

/**
 * Checks whether content from external send intents can be added to a message.
 */
public class CheckSendRestrictions {

    private static final String TAG = "CheckSendRestrictions";

    /**
     * Zero means the content can be added; every error code is a distinct value from 201 to 212.
     */
    public static final int EXTERNAL_SEND_ERROR_NONE = 0;
    public static final int EXTERNAL_SEND_ERROR_DRM = 201;
    public static final int EXTERNAL_SEND_ERROR_VIDEO_SIZE = 202;
    public static final int EXTERNAL_SEND_ERROR_AUDIO_SIZE = 203;
    public static final int EXTERNAL_SEND_ERROR_MESSAGE_SIZE = 204;
    public static final int EXTERNAL_SEND_ERROR_CANNOT_ADD_CONTENT = 205;
    public static final int EXTERNAL_SEND_ERROR_TEXT_SIZE = 206;
    public static final String INTENT_EXTRA_EXTERNAL_SEND_ERROR_CODE = "external_send_error_code";
    public static final int EXTERNAL_SENDMULTIPLE_ERROR_CANNOT_ADD_CONTENT = 207;
    public static final int EXTERNAL_SENDMULTIPLE_ERROR_CANNOT_ADD_ALL_CONTENT = 208;
    public static final int EXTERNAL_SENDMULTIPLE_ERROR_TEXT_SIZE = 209;
    public static final int EXTERNAL_SENDMULTIPLE_ERROR_UNSUPPORTED_RESOLUTION = 210;
    public static final int EXTERNAL_EXCEPTION_NO_PERMISSION = 211;
    public static final int EXTERNAL_SEND_ERROR_VIDEO_NOT_SUPPORTED = 212;

    public static int checkExternalSendIntentData(IntentData.SendIntentData msd, Context context) {
        // A null intent data or one flagged as not needing a check is accepted without looking at
        // its content.
        if (msd == null || !msd.needCheckContent) {
            return EXTERNAL_SEND_ERROR_NONE;
        }

        int error = EXTERNAL_SEND_ERROR_NONE;
        try {
            // Priority order: a forwarded message wins over attached URIs, and URIs win over body
            // text. An intent with none of the three cannot be added.
            if (msd.forwardedMessageUri != null) {
                error = checkForwardSendIntentData(msd, context);
            } else if (msd.contentUris != null && msd.contentUris.size() != 0) {
                error = handleExternalSendIntentData(msd, context);
            } else if (msd.body != null) {
                error = checkTextLength(context, msd.body);
            } else {
                return EXTERNAL_SENDMULTIPLE_ERROR_CANNOT_ADD_CONTENT;
            }
        } catch (SecurityException e) {
            return EXTERNAL_EXCEPTION_NO_PERMISSION;
        } catch (Throwable t) {
            //don't show error message if unhandled error
        }
        return error;
    }

    private static int handleExternalSendIntentData(IntentData.SendIntentData msd, Context context) {
        // Attachments need MMS; with MMS disabled any URI content is refused outright.
        if (!MmsConfig.getMmsEnabled()) {
            return EXTERNAL_SEND_ERROR_CANNOT_ADD_CONTENT;
        }
        if (msd.contentUris.size() == 1) {
            return checkSingleSendIntentData(msd, context);
        } else {
            return checkMultipleSendIntentData(msd, context);
        }
    }

    private static int checkMultipleSendIntentData(IntentData.SendIntentData msd, Context context) {
        // handle multiple Uris. remove unsupported content, check maxsize and maxamount
        int error = EXTERNAL_SEND_ERROR_NONE;
        ArrayList<Uri> filteredUris = msd.contentUris;

        // Only the first getMaxNbrMmsObjects supported items survive this step, so the later size
        // checks see at most that many URIs.
        filteredUris = removeUnsupportedContent(context, filteredUris);

        int contentCounter = (filteredUris != null) ? filteredUris.size() : 0;
        int resizeableContentCounter = 0;
        // Image items are counted separately because removeToFit reserves an equal share of the
        // size budget for each of them instead of using their real sizes.
        for (Uri uri : filteredUris) {
            String mimeType = MediaUtil.getMimeType(context, uri);
            if (ContentType.isImageType(mimeType)) {
                ++resizeableContentCounter;
            }
        }

        if (contentCounter == 0) {
            error = EXTERNAL_SENDMULTIPLE_ERROR_CANNOT_ADD_CONTENT;
        } else {
            // contentCounter is non-zero here, so removeToFit never divides by zero.
            removeToFit(context, filteredUris, contentCounter, resizeableContentCounter);

            contentCounter = filteredUris.size();
            if (contentCounter == 0) {
                error = EXTERNAL_SENDMULTIPLE_ERROR_CANNOT_ADD_CONTENT;
            } else if (contentCounter < msd.contentUris.size()) {
                error = EXTERNAL_SENDMULTIPLE_ERROR_CANNOT_ADD_ALL_CONTENT;
            }

            msd.contentUris.clear();
            msd.contentUris.addAll(filteredUris);
            if (msd.contentUris.size() == 1) {
                //When re adding the content we know that there will be
                //only one very soon so we should try to help the user that
                //wants to intent filter for only images etc.
                msd.contentType = MediaUtil.getMimeType(context, msd.contentUris.get(0));
            } else {
                //this will be send as a slideshow
                msd.contentType = "*/*";
            }
        }
        return error;
    }

    private static int checkSingleSendIntentData(IntentData.SendIntentData msd, Context context) {
        int error = EXTERNAL_SEND_ERROR_NONE;
        // Only the first URI is checked because handleExternalSendIntentData sends lists of
        // exactly one here.
        Uri contentUri = msd.contentUris.get(0);
        String mimeType;
        long contentSize = 0;
        boolean isVideoContent = false;
        boolean isAudioContent = false;
        boolean isVCardContent = false;

        if (contentUri != null) {

            long maxSizeWithOverhead = MmsConfig.getMaxMessageSizeWithOverhead();
            mimeType = MediaUtil.getMimeType(context, contentUri);

            // Only video, audio, Ogg and vCard content get a measured size. Images and other types
            // keep size 0, so for them only the DRM check below can fail.
            if (mimeType != null) {
                if (ContentType.isVideoType(mimeType)) {
                    isVideoContent = true;
                    contentSize = MediaUtil.getUriFileSize(context, contentUri);
                } else if (ContentType.isAudioType(mimeType)
                        || "application/ogg".equalsIgnoreCase(mimeType)) {
                    isAudioContent = true;
                    contentSize = MediaUtil.getUriFileSize(context, contentUri);
                } else if ("text/x-vCard".equalsIgnoreCase(mimeType)) {
                    isVCardContent = true;
                    contentSize = MediaUtil.getUriFileSize(context, contentUri);
                }
            }

            if (isVCardContent) {
                // if contact is too big we dont`t take it
                if (contentSize > maxSizeWithOverhead) {
                    error = EXTERNAL_SEND_ERROR_CANNOT_ADD_CONTENT;
                } else if (VCardUtil.isMultipleContactsVCard(context, contentUri)) {
                    error = EXTERNAL_SEND_ERROR_CANNOT_ADD_CONTENT;
                }
            } else {
                if (contentSize > maxSizeWithOverhead) {
                    // The size error names the media kind, so a 2 MB video over the limit gives
                    // EXTERNAL_SEND_ERROR_VIDEO_SIZE and the same audio file gives
                    // EXTERNAL_SEND_ERROR_AUDIO_SIZE.
                    if (isVideoContent) {
                        error = EXTERNAL_SEND_ERROR_VIDEO_SIZE;
                    } else if (isAudioContent) {
                        error = EXTERNAL_SEND_ERROR_AUDIO_SIZE;
                    } else {
                        error = EXTERNAL_SEND_ERROR_MESSAGE_SIZE;
                    }
                } else if (!DrmUtil.isForwardable(context, contentUri)) {
                    error = EXTERNAL_SEND_ERROR_DRM;
                }
            }
        }
        return error;
    }

    private static int checkForwardSendIntentData(IntentData.SendIntentData msd, Context context) {
        Message msg = null;
        int error = EXTERNAL_SEND_ERROR_NONE;
        long threadid = msd.forwardThreadid;
        Uri messageUri = msd.forwardedMessageUri;

        // A thread id of -1 or below means there is no thread to search in ModelCache, so the
        // message is loaded straight from its URI.
        if (threadid > -1) {
            msg = ModelCache.getInstance().getMessage(threadid, messageUri);
        }

        if (msg == null) {
            msg = Message.fromUri(context, messageUri);
        }
        // Only MMS messages are checked. Other messages, or an MMS whose slideshow is null or
        // fails to load, return NONE.
        if (msg instanceof MmsMessage) {
            try {
                SlideshowModel ssm = ((MmsMessage)msg).getSlideshow();
                if (ssm != null) {
                    // Forwarding compares against getMaxMessageSize, while the other checks in
                    // this class use getMaxMessageSizeWithOverhead.
                    long maxSize = MmsConfig.getMaxMessageSize();
                    if (ssm.getCurrentMessageSize() > maxSize) {
                        error = EXTERNAL_SEND_ERROR_MESSAGE_SIZE;
                    } else if (MmsMessage.hasNonForwardableDrmContent(ssm)) {
                        error = EXTERNAL_SEND_ERROR_DRM;
                    }
                }
            } catch (MmsException e) {
                Log.e(TAG, "Error while checkForwardSendIntentData", e);
            }
        }
        return error;
    }

    public static int checkMediaSendability(Uri contentUri, int currentSize, Context context) {
        int error = EXTERNAL_SEND_ERROR_NONE;
        String mimeType;
        long contentSize = 0;
        String videoResolution = "unknown_resolution";
        boolean isVideoContent = false;

        if (contentUri != null) {

            long maxSizeWithOverhead = MmsConfig.getMaxMessageSizeWithOverhead();
            mimeType = MediaUtil.getMimeType(context, contentUri);
            if (mimeType != null) {
                // Only audio, Ogg and video are sized. For them currentSize is added, so a 250 KB
                // clip added to a 100 KB message is checked as 350 KB. Other types keep 0 and pass
                // the size test.
                if (ContentType.isVideoType(mimeType) || ContentType.isAudioType(mimeType)
                        || "application/ogg".equalsIgnoreCase(mimeType)) {
                    isVideoContent = ContentType.isVideoType(mimeType);

                    contentSize = MediaUtil.getUriFileSize(context, contentUri);
                    contentSize += (long) currentSize;
                }
            }

            if (isVideoContent) {
                // A video that already lives in the MMS store returns NONE at once and skips every
                // other check.
                if (MediaModel.isMmsUri(contentUri)) {
                    return error;
                }
                // Non-video content keeps the initial resolution string, which is still passed to
                // isResolutionSupported below.
                videoResolution = MediaUtil.getResolution(context, contentUri);
            }

            // The checks stop at the first failure in this order: size, resolution, DRM, then
            // video container and H.264 support.
            if (contentSize > maxSizeWithOverhead) {
                if (isVideoContent) {
                    error = EXTERNAL_SEND_ERROR_VIDEO_SIZE;
                } else {
                    error = EXTERNAL_SEND_ERROR_AUDIO_SIZE;
                }
            } else if (!MediaUtil.isResolutionSupported(videoResolution)) {
                error = EXTERNAL_SENDMULTIPLE_ERROR_UNSUPPORTED_RESOLUTION;
            } else if (!DrmUtil.isForwardable(context, contentUri)) {
                error = EXTERNAL_SEND_ERROR_DRM;
            } else if (isVideoContent) {
                // Video is refused when its container is invalid, or when it is H.264 and
                // MmsConfig disables H.264.
                if (MediaUtil.isUriVideoContainerInvalid(context, contentUri)
                        || (MmsConfig.getH264Disabled() && VideoEditorUtil.isH264Video(context,
                                contentUri))) {
                    error = EXTERNAL_SEND_ERROR_VIDEO_NOT_SUPPORTED;
                }
            }
        }
        return error;
    }

    private static ArrayList<Uri> removeUnsupportedContent(Context context,
            ArrayList<Uri> origVector) {

        ArrayList<Uri> filteredVector = new ArrayList<Uri>();
        String mimeType;
        /*
         * the following:
         * removes anything that's neither a supported type nor a vcard from the vector
         * removes audio if too big
         * removes video that is too big
         * removes vCards with multiple contacts and large vCards
         * puts rest in a new vector, up to the maximum number of objects
         */

        int nbrOfObjects = MmsConfig.getMaxNbrMmsObjects();
        long maxSizeWithOverhead = MmsConfig.getMaxMessageSizeWithOverhead();
        int contentCounter = 0;

        // The loop stops once nbrOfObjects items have been accepted, so any later items are
        // dropped even if they are valid. Filtering works on a new list and leaves origVector
        // untouched.
        for (int i = 0; i < origVector.size() && contentCounter < nbrOfObjects; ++i) {

            Uri uri = origVector.get(i);
            mimeType = MediaUtil.getMimeType(context, uri);
            // Anything that is neither a supported MMS type nor a vCard is skipped, whatever its
            // size.
            if (!ContentType.isSupportedType(mimeType)
                    && !"text/x-vCard".equalsIgnoreCase(mimeType)) {
                continue;
            }
            if (ContentType.isAudioType(mimeType) || "application/ogg".equalsIgnoreCase(mimeType)) {
                // check if audio too big
                if (MediaUtil.getUriFileSize(context, uri)
                        > maxSizeWithOverhead) {
                    continue;
                }
            }
            if (ContentType.isVideoType(mimeType)) {
                // check if video is too big
                if (MediaUtil.getUriFileSize(context, uri)
                        > maxSizeWithOverhead) {
                    continue;
                }
            }
            // For vCards the contact count is checked before the file size.
            if ("text/x-vCard".equalsIgnoreCase(mimeType)) {
                // we dont support multiple contacts in vcard
                if (VCardUtil.isMultipleContactsVCard(context, uri)) {
                    continue;
                }
                // if contacts are too big we dont`t take them
                if (MediaUtil.getUriFileSize(context, uri)
                        > maxSizeWithOverhead) {
                    continue;
                }
            }
            filteredVector.add(uri);
            contentCounter++;
        }
        return filteredVector;
    }

    private static void removeToFit(Context context, ArrayList<Uri> origVector, int totalCount,
            int resizeableCount) {
        long maxSizeWithOverhead = MmsConfig.getMaxMessageSizeWithOverhead();
        // Each item gets an equal share of the budget, and the images are charged that share up
        // front. With a 300000-byte budget and 3 items of which 1 is an image, totalSize starts at
        // 100000.
        long resizeableContentSize = maxSizeWithOverhead / totalCount;

        long totalSize = resizeableContentSize * resizeableCount;

        boolean sizeLimitReached = false;
        int i = 0;
        for (i = 0; i < origVector.size(); i++) {

            Uri uri = origVector.get(i);
            String mimeType = MediaUtil.getMimeType(context, uri);
            // Only audio, video, Ogg and vCard items add their real file size; images were already
            // charged above.
            if (ContentType.isAudioType(mimeType)
                    || ContentType.isVideoType(mimeType)
                    || "application/ogg".equalsIgnoreCase(mimeType)
                    || "text/x-vCard".equalsIgnoreCase(mimeType)) {
                totalSize += MediaUtil.getUriFileSize(context, uri);
                // Continuing the example: a 150000-byte video brings the total to 250000, then an
                // 80000-byte audio clip at index 2 brings it to 330000, which is over 300000, so
                // the loop stops with i = 2.
                if (totalSize > maxSizeWithOverhead) {
                    sizeLimitReached = true;
                    break;
                }
            }
        }
        //If we run out of space we remove the remaining elements
        if (sizeLimitReached) {
            // Everything from index i on is removed, including the item that overflowed, so the
            // example keeps two URIs. The list is changed in place.
            while (origVector.size() > i) {
                origVector.remove(origVector.size() - 1);
            }
        }
    }

    private static int checkTextLength(Context context, String msg) {
        int ret = EXTERNAL_SEND_ERROR_NONE;
        // The error code depends on whether MMS is enabled: with MMS on, the text counts as an
        // oversized message, otherwise as text that is too long.
        if (msg != null && Composer.isTextTooLong(context, msg)) {
            if (MmsConfig.getMmsEnabled()) {
                ret = EXTERNAL_SEND_ERROR_MESSAGE_SIZE;
            } else {
                ret = EXTERNAL_SEND_ERROR_TEXT_SIZE;
            }
        }
        return ret;
    }
}
