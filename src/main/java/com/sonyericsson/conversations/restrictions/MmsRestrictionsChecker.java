/*
 * Decides whether one piece of content fits in an MMS by comparing its file size with the
 * configured maximum message size including overhead. Each check looks at a single file only, and
 * RestrictionsChecker limits the combined size of several items separately. A vCard must also hold
 * a single contact, and a generic file must have a supported MIME type.
 */
package com.sonyericsson.conversations.restrictions;

import android.content.Context;
import android.net.Uri;

import com.android.mms.MmsConfig;
import com.google.android.mms.ContentType;
import com.sonyericsson.conversations.restrictions.RestrictionsChecker.ContentStatus;
import com.sonyericsson.conversations.util.VCardUtil;
import com.velnenor.conversations.util.MediaUtil;

/**
 * {@link UriRestrictionsChecker} used for MMS
 */
public final class MmsRestrictionsChecker extends UriRestrictionsChecker {
    @Override
    protected boolean isSendTechnologyEnabled() {
        // When MMS is disabled, checkUri rejects every non-null, forwardable Uri with
        // CANNOT_ADD_CONTENT before any size check.
        return MmsConfig.getMmsEnabled();
    }

    @Override
    protected ContentStatus checkVideoContentUri(Uri uri, Context context) {
        final long mediaSize = MediaUtil.getUriFileSize(context, uri);
        // The comparison is strictly greater, so a file exactly at the limit passes and one byte
        // over returns VIDEO_TOO_LARGE.
        if (mediaSize > MmsConfig.getMaxMessageSizeWithOverhead()) {
            return ContentStatus.VIDEO_TOO_LARGE;
        }

        return ContentStatus.OK;
    }

    @Override
    protected ContentStatus checkAudioContentUri(Uri uri, Context context) {
        final long mediaSize = MediaUtil.getUriFileSize(context, uri);
        if (mediaSize > MmsConfig.getMaxMessageSizeWithOverhead()) {
            return ContentStatus.AUDIO_TOO_LARGE;
        }

        return ContentStatus.OK;
    }

    @Override
    protected ContentStatus checkVCardContentUri(Uri uri, Context context) {
        final long mediaSize = MediaUtil.getUriFileSize(context, uri);
        if (mediaSize > MmsConfig.getMaxMessageSizeWithOverhead()) {
            // Oversized vCards are reported the same way as multi-contact vCards
            return ContentStatus.CANNOT_ADD_CONTENT;
        }

        // This runs after the size test, so a vCard over the limit is rejected without being
        // checked for multiple contacts.
        if (VCardUtil.isMultipleContactsVCard(context, uri)) {
            return ContentStatus.CANNOT_ADD_CONTENT;
        }

        return ContentStatus.OK;
    }

    @Override
    protected ContentStatus checkFileContentUri(Uri uri, Context context, String contentType) {
        boolean isSupported =
                ContentType.isSupportedType(contentType)
                        || ContentType.TEXT_VCARD.equalsIgnoreCase(contentType)
                        || ContentType.TEXT_VCALENDAR.equalsIgnoreCase(contentType);

        // The type test comes first, so an unsupported file is rejected without its size being
        // read.
        if (!isSupported) {
            return ContentStatus.CANNOT_ADD_CONTENT;
        }

        final long mediaSize = MediaUtil.getUriFileSize(context, uri);
        if (mediaSize > MmsConfig.getMaxMessageSizeWithOverhead()) {
            return ContentStatus.MESSAGE_TOO_LARGE;
        }

        return ContentStatus.OK;
    }
}
