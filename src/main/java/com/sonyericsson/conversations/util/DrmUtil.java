package com.sonyericsson.conversations.util;

import android.content.Context;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;
import android.net.Uri;

/**
 * This Class is used to interact with DRM functionality.
 */
public class DrmUtil {

    private static final String TAG = "DrmUtil";

    /**
     * Return a boolean value indicating whether the file is allowed to be forwarded.
     * 
     * @param context the context
     * @param mUri the uri
     * @return true if the file may be forwarded, false if its rights don't allow it
     */
    public static boolean isForwardable(final Context context, final Uri mUri) {
        // URIs the DRM framework cannot handle are treated as forwardable by default.
        boolean result = true;
        DrmManagerClient drmClient = new DrmManagerClient(context);
        try {
            if (drmClient.canHandle(mUri, null)) {
                int status = drmClient.checkRightsStatus(mUri,
                        DrmStore.Action.TRANSFER);
                // Any status other than RIGHTS_VALID for TRANSFER, such as expired or not yet
                // valid, blocks forwarding.
                if (status != DrmStore.RightsStatus.RIGHTS_VALID) {
                    result = false;
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // If the DRM client rejects the URI, the result fails closed and forwarding is
            // refused.
            result = false;
        }
        return result;
    }
}
