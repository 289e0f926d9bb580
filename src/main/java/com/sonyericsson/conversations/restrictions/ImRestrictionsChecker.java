/*
 * Decides whether content can be sent over IM by asking the IM file API whether each file is over
 * its size limit. The video, audio and file checks each map an oversized file to their own status,
 * and vCards reuse the file check. When the size query throws, the failure is logged and the
 * content is reported as OK.
 */
package com.sonyericsson.conversations.restrictions;

import android.content.Context;
import android.net.Uri;

import com.google.android.mms.ContentType;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.restrictions.RestrictionsChecker.ContentStatus;
import com.velnenor.jms.exception.ImServiceException;
import com.velnenor.jms.util.LogUtil;

/**
 * {@link UriRestrictionsChecker} for IM.
 */
public final class ImRestrictionsChecker extends UriRestrictionsChecker {
    @Override
    protected boolean isSendTechnologyEnabled() {
        // IM counts as enabled exactly when the IM file API is available, and checkUri tests this
        // before calling the checks below.
        return ApiHolder.getApis().getImFileApi() != null;
    }

    @Override
    protected ContentStatus checkVideoContentUri(Uri uri, Context context) {
        try {
            if (ApiHolder.getApis().getImFileApi().isFileBiggerThanMaxSize(uri)) {
                // In RestrictionsChecker's UNKNOWN mode this status is changed to OK, so an
                // oversized video still counts as sendable over IM.
                return ContentStatus.VIDEO_TOO_LARGE;
            }
        } catch (ImServiceException e) {
            LogUtil.log("Unable to determine if file'").add(uri).add("'is bigger than max size limit").flushAsError(e);
        }

        return ContentStatus.OK;
    }

    @Override
    protected ContentStatus checkAudioContentUri(Uri uri, Context context) {
        try {
            if (ApiHolder.getApis().getImFileApi().isFileBiggerThanMaxSize(uri)) {
                return ContentStatus.AUDIO_TOO_LARGE;
            }
        } catch (ImServiceException e) {
            LogUtil.log("Unable to determine if file'").add(uri).add("'is bigger than max size limit").flushAsError(e);
        }

        return ContentStatus.OK;
    }

    @Override
    protected ContentStatus checkVCardContentUri(Uri uri, Context context) {
        // An oversized vCard therefore reports MESSAGE_TOO_LARGE rather than a vCard-specific
        // status.
        return checkFileContentUri(uri, context, ContentType.TEXT_VCARD);
    }

    @Override
    protected ContentStatus checkFileContentUri(Uri uri, Context context, String contentType) {
        try {
            if (ApiHolder.getApis().getImFileApi().isFileBiggerThanMaxSize(uri)) {
                return ContentStatus.MESSAGE_TOO_LARGE;
            }
        } catch (ImServiceException e) {
            LogUtil.log("Unable to determine if file'").add(uri).add("'is bigger than max size limit").flushAsError(e);
        }

        return ContentStatus.OK;
    }
}
