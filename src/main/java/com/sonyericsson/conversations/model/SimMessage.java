package com.sonyericsson.conversations.model;

import android.content.Context;
import android.net.Uri;

import com.velnenor.conversations.debug.ErrorUtil;

/**
 * The implementation for messages that are stored on the SIM.
 */
public final class SimMessage extends Message {

    /**
     * Creates a new Message object.
     *
     * @param context the context
     * @param simUri the uri of the message on the SIM
     */
    public SimMessage(Context context, Uri simUri) {
        super(context);
        // The SIM uri is both the key and the uri; with no uri the key is null.
        mUri = simUri;
    }

    @Override
    public String getKey() {
        return mUri == null ? null : mUri.toString();
    }

    @Override
    public Uri getUri() {
        return mUri;
    }

    @Override
    public void setRead() {
    }

    @Override
    public void setSubscriptionId(int subscriptionId) {
        ErrorUtil.handleUnsupportedCase("SimMessage does not support subscription ID.");
    }

    @Override
    public int getSubscriptionId() {
        ErrorUtil.handleUnsupportedCase("SimMessage does not support subscription ID.");
        return -1;
    }

    @Override
    public AttachmentSummary getAttachmentType() {
        return new AttachmentSummary();
    }

    @Override
    public int getRawPriority() {
        return -1;
    }

}
