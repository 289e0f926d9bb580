/*
 * Represents a stored geolocation message: the shared user message fields, an image Uri for the
 * location, and a copy of the Geoloc's label, position, accuracy and expiration taken at
 * construction. Its status type is the inherited ImChatMessage.Status.
 */
package com.velnenor.jms.message;

import android.net.Uri;

import com.garvivan.services.rcs.Geoloc;
import com.velnenor.jms.contact.ImContactId;

public final class ImGeolocMessage extends AbstractUserMessage implements ImChatMessage, ImMessage,
        ImUserMessage {

    public final Uri mGeolocImageUri;

    public final String mLabel;

    /** in degrees */
    private final double mLatitude;

    /** in degrees */
    private final double mLongitude;

    /** in meters */
    private final float mAccuracy;

    private final long mExpiration;

    /**
     * Reads every value out of geoloc once, so a null geoloc throws NullPointerException here.
     */
    protected ImGeolocMessage(Uri geolocImageUri, String id, ImUserMessage.Direction direction,
            ImContactId contact, long localTimestamp, long sentTimestamp, String mimeType,
            Geoloc geoloc) {
        super(id, direction, contact, localTimestamp, sentTimestamp, mimeType);
        mGeolocImageUri = geolocImageUri;
        mLabel = geoloc.getLabel();
        mLatitude = geoloc.getLatitude();
        mLongitude = geoloc.getLongitude();
        mAccuracy = geoloc.getAccuracy();
        mExpiration = geoloc.getExpiration();
    }

}
