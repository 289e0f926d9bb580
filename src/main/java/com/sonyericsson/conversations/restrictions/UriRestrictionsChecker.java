package com.sonyericsson.conversations.restrictions;

import android.content.Context;
import android.net.Uri;

import com.google.android.mms.ContentType;
import com.sonyericsson.conversations.util.DrmUtil;
import com.velnenor.conversations.util.MediaUtil;

/**
 * Class used for performing checks for a send technology.
 */
abstract class UriRestrictionsChecker {
    /**
     * Checks if given Uri can be added/attached/included (in case of IM/MMS respectively) to the message being composed.
     *
     * @param uri to be checked
     * @param context to use for resolving type of content the Uri references
     * @return {@link com.sonyericsson.conversations.restrictions.RestrictionsChecker.ContentStatus#OK} if the Uri can be added. Reason for
     * not being able to add content to the message otherwise
     */
    public RestrictionsChecker.ContentStatus checkUri(Uri uri, Context context) {
        // Checks run in a fixed order: null, DRM, technology enabled, then type, so a DRM-locked
        // file reports DRM_PROTECTED even when the technology is off.
        if (uri == null) {
            return RestrictionsChecker.ContentStatus.CANNOT_ADD_CONTENT;
        }

        if (!DrmUtil.isForwardable(context, uri)) {
            return RestrictionsChecker.ContentStatus.DRM_PROTECTED;
        }

        if (!isSendTechnologyEnabled()) {
            return RestrictionsChecker.ContentStatus.CANNOT_ADD_CONTENT;
        }

        String contentType = MediaUtil.getMimeType(context, uri);

        // A type that cannot be resolved is refused before any size check.
        if (contentType == null) {
            return RestrictionsChecker.ContentStatus.CANNOT_ADD_CONTENT;
        }

        // Non-GIF images are accepted without a size check; GIFs fall through to the generic file
        // check.
        if (ContentType.isImageType(contentType) && !ContentType.IMAGE_GIF.equalsIgnoreCase(contentType)) {
            return RestrictionsChecker.ContentStatus.OK;
        } else if (ContentType.isVideoType(contentType)) {
            return checkVideoContentUri(uri, context);
        } else if (ContentType.isAudioType(contentType) || ContentType.AUDIO_OGG.equalsIgnoreCase(contentType)) {
            return checkAudioContentUri(uri, context);
        } else if (ContentType.TEXT_VCARD.equalsIgnoreCase(contentType)) {
            return checkVCardContentUri(uri, context);
        } else {
            return checkFileContentUri(uri, context, contentType);
        }
    }

    /**
     * Checks if the send technology can be used at all.
     *
     * @return true if can be used, false otherwise.
     */
    protected abstract boolean isSendTechnologyEnabled();

    /**
     * Checks if given video content Uri can be attached to the message being composed.
     */
    protected abstract RestrictionsChecker.ContentStatus checkVideoContentUri(Uri uri, Context context);

    /**
     * Checks if given audio content Uri can be attached to the message being composed.
     */
    protected abstract RestrictionsChecker.ContentStatus checkAudioContentUri(Uri uri, Context context);

    /**
     * Checks if given content Uri representing a vCard can be attached to the message being composed.
     */
    protected abstract RestrictionsChecker.ContentStatus checkVCardContentUri(Uri uri, Context context);

    /**
     * Checks if given content Uri representing a file can be attached to the message being composed.
     *
     * @param mimeType the mime type if file
     */
    protected abstract RestrictionsChecker.ContentStatus checkFileContentUri(Uri uri, Context context, String mimeType);
}
