package com.sonyericsson.conversations.notifications;

import android.net.Uri;

import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.message.ImGeolocMessage;
import com.velnenor.jms.message.ImMessage;

import java.io.Serializable;

/**
 * Notification wrapper for immediate (one to one and group) geoloc messages.
 */
public class ImGeolocNotification extends BaseImUserMessageNotification implements ImNotification,
        ImMessage, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Only the image Uri is kept from the geoloc message; everything else comes from the base
     * class.
     */
    private final transient Uri mImageUri;
    private final String mImageUriString;

    /**
     * C-tor
     *
     * @param message The ImGeolocMessage.
     * @param conversationId The ImConversationId.
     * @param when When the notification was created.
     */
    public ImGeolocNotification(ImGeolocMessage message, ImConversationId conversationId, long when) {
        super(message, conversationId, when);
        mImageUri = message.mGeolocImageUri;
        mImageUriString = mImageUri == null ? null : mImageUri.toString();
    }

    /**
     * Get the image Uri.
     *
     * @return The image Uri.
     */
    Uri getImageUri() {
        if (mImageUri != null) {
            return mImageUri;
        }
        return mImageUriString == null ? null : Uri.parse(mImageUriString);
    }

    @Override
    public Enum getStatus() {
        // Plain geoloc notifications carry no status; only failure subclasses return one.
        return null;
    }
}
