package com.sonyericsson.conversations.ui.imageviewer;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A class to encapsulate the data associated to a media that should be used in
 * the {@link MediaViewerActivity} and {@link DetailMediaViewerFragment}.
 */
class MediaViewerData implements Parcelable {

    /**
     * Regular Parcelable.Creator implementation.
     */
    public static final Parcelable.Creator<MediaViewerData> CREATOR =
            new Parcelable.Creator<MediaViewerData>() {
            /** {@inheritDoc} */
            @Override
            public MediaViewerData[] newArray(final int size) {
                return new MediaViewerData[size];
            }

            /** {@inheritDoc} */
            @Override
            public MediaViewerData createFromParcel(final Parcel source) {
                return new MediaViewerData(source);
            }
        };

    final Uri mImageUri;
    final String mContentType;
    final String mMessageId;
    final long mMessageTimestamp;
    final boolean mIsJoynMessage;
    final boolean mIsSentMessage;

    /**
     * Constructor.
     *
     * @param imageUri the MMS uri for this image
     * @param imageContentType the content type of this image, can be <code>null</code>
     * @param messageId the message id
     * @param timestamp the message timestamp
     * @param isSentMessage is this a sent message
     * @param isJoynMessage if a message is a MC message
     */
    MediaViewerData(final Uri imageUri, final String imageContentType, final String messageId,
            final long timestamp, final boolean isSentMessage, final boolean isJoynMessage) {
        mImageUri = imageUri;
        mContentType = imageContentType;
        mMessageId = messageId;
        mMessageTimestamp = timestamp;
        mIsSentMessage = isSentMessage;
        mIsJoynMessage = isJoynMessage;
    }

    /**
     * Internal constructor used by {@link #CREATOR}.
     *
     * @param source the data
     */
    private MediaViewerData(final Parcel source) {
        // The image URI must never be null: writeToParcel calls toString() on it, and this side
        // parses it back.
        mImageUri = Uri.parse(source.readString());
        mContentType = source.readString();
        mMessageId = source.readString();
        mMessageTimestamp = source.readLong();
        // Booleans travel as one byte each, 1 or 0, in the same order they are written.
        mIsSentMessage = source.readByte() != 0;
        mIsJoynMessage = source.readByte() != 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Field order here must match the Parcel constructor exactly, or the values are read into
        // the wrong fields.
        dest.writeString(mImageUri.toString());
        dest.writeString(mContentType);
        dest.writeString(mMessageId);
        dest.writeLong(mMessageTimestamp);
        dest.writeByte((byte) (mIsSentMessage ? 1 : 0));
        dest.writeByte((byte) (mIsJoynMessage ? 1 : 0));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Identity is the image URI alone, matching equals; two records for the same URI are equal
        // even if their message fields differ.
        return mImageUri.toString().hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object o) {
        return o instanceof MediaViewerData && mImageUri.equals(((MediaViewerData) o).mImageUri);
    }
}
