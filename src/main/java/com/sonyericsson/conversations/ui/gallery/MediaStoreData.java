/*
 * An immutable description of one media store row: its id, content URI, MIME type, image or video
 * kind, and date taken. It travels through a Parcel. writeToParcel writes five values, and the
 * private Parcel constructor must read them back in exactly the same order and types. The URI and
 * the enum are carried as strings. The package-visible fields let the loader sort by date without
 * accessors.
 */
package com.sonyericsson.conversations.ui.gallery;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Data about media store item
 */
public class MediaStoreData implements Parcelable {

    private final long mRowId;
    final Uri mUri;
    private final String mMimeType;
    final MediaStoreType mType;
    final long mDateTaken;

    /**
     * Different types of medias stored in MediaStore
     */
    public static enum MediaStoreType {
        VIDEO, IMAGE
    }

    /**
     * Used by Parcel to recreate instances; both methods delegate to the private constructor or a
     * plain array allocation.
     */
    public static final Creator<MediaStoreData> CREATOR = new Creator<MediaStoreData>() {
        @Override
        public MediaStoreData createFromParcel(final Parcel source) {
            return new MediaStoreData(source);
        }

        @Override
        public MediaStoreData[] newArray(final int size) {
            return new MediaStoreData[size];
        }
    };

    public MediaStoreData(final long rowId,
                          final Uri uri,
                          final String mimeType,
                          final MediaStoreType type,
                          final long dateTaken) {
        mRowId = rowId;
        mUri = uri;
        mMimeType = mimeType;
        mType = type;
        mDateTaken = dateTaken;
    }

    private MediaStoreData(final Parcel source) {
        mRowId = source.readLong();
        mUri = Uri.parse(source.readString());
        mMimeType = source.readString();
        // The stored string must be an exact enum constant name, as written by mType.name().
        mType = MediaStoreType.valueOf(source.readString());
        mDateTaken = source.readLong();
    }

    @Override
    public int describeContents() {
        // Zero means the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeLong(mRowId);
        dest.writeString(mUri.toString());
        dest.writeString(mMimeType);
        dest.writeString(mType.name());
        dest.writeLong(mDateTaken);
    }

    @Override
    public String toString() {
        return "MediaStoreData{"
                + "mRowId=" + mRowId
                + ", mUri=" + mUri
                + ", mMimeType=" + mMimeType
                + ", mType=" + mType.name()
                + ", mDateTaken=" + mDateTaken
                + '}';
    }
}
