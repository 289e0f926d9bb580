package com.android.mms.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.android.mms.UnsupportContentTypeException;
import com.google.android.mms.ContentType;
import com.google.android.mms.MmsException;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One media object of a slide: text, image, video, audio or an attachment ("ref"). It listens to
 * the events the SMIL player sends to its element and passes them on to its action listeners.
 */
public abstract class MediaModel implements EventListener {

    /**
     * The rules content must meet for the technology it is sent with.
     */
    public enum ContentRestrictionType {
        /**
         * Only MMS_CONTENT_RESTRICTION limits the accepted types.
         */
        MMS_CONTENT_RESTRICTION, JOYN_CONTENT_RESTRICTION, NO_CONTENT_RESTRICTION
    }

    /**
     * Told what the SMIL player asks the media to do.
     */
    public interface MediaActionListener {
        /**
         * @param media the media the player acts on
         * @param action the event type the player sent, e.g. SmilPlayer.MEDIA_START_EVENT
         */
        void onMediaAction(MediaModel media, String action);
    }

    protected final Context mContext;
    private final String mTag;
    protected String mContentType;
    protected String mSrc;
    protected Uri mUri;
    protected int mSize;
    private int mDuration;
    /**
     * Copy-on-write so listeners can be added while handleEvent runs over them.
     */
    private final CopyOnWriteArrayList<MediaActionListener> mActionListeners =
            new CopyOnWriteArrayList<MediaActionListener>();

    /**
     * Media whose data is at the given Uri; its size is read from there.
     */
    protected MediaModel(Context context, String tag, String contentType, String src, Uri uri)
            throws MmsException {
        // The size is read only when a Uri is given. The whole stream is read, so the cost grows
        // with the media size.
        this(context, tag, contentType, src, uri, 0);
        if (uri != null) {
            mSize = readMediaSize(context, uri);
        }
    }

    protected MediaModel(Context context, String tag, String contentType, String src, Uri uri,
            int size) {
        mContext = context;
        mTag = tag;
        mContentType = contentType;
        mSrc = src;
        mUri = uri;
        mSize = size;
    }

    /**
     * Reads the content type and source name of a content or file Uri.
     *
     * @param typeFromFileExtension take the type from the name's extension instead of the resolver
     */
    protected void initFromUri(Uri uri, boolean typeFromFileExtension) throws MmsException {
        // File Uris take their type from the name's extension, without a resolver query.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            initModelFromFileUri(uri);
            return;
        }
        String path = uri.getPath();
        // For MMS store Uris, the part's row gives the file path (_data) and the content type
        // (ct).
        if (isMmsUri(uri)) {
            Cursor c = mContext.getContentResolver().query(uri, null, null, null, null);
            if (c == null) {
                throw new MmsException("Bad URI: " + uri);
            }
            try {
                // An empty result counts as an error, just like a null cursor.
                if (!c.moveToFirst()) {
                    throw new MmsException("Nothing found: " + uri);
                }
                path = c.getString(c.getColumnIndexOrThrow("_data"));
                mContentType = c.getString(c.getColumnIndexOrThrow("ct"));
            } finally {
                c.close();
            }
        } else {
            mContentType = mContext.getContentResolver().getType(uri);
        }
        // The last path segment, or the whole path if it has no slash.
        mSrc = path.substring(path.lastIndexOf('/') + 1);
        if (typeFromFileExtension) {
            // Replaces the resolver's type even when the extension gives none, which then fails
            // below.
            mContentType = getTypeFromExtension(mSrc);
        }
        if (TextUtils.isEmpty(mContentType)) {
            throw new MmsException("Type of media is unknown.");
        }
    }

    /**
     * Takes the source name and the content type from the file name.
     */
    protected void initModelFromFileUri(Uri uri) throws MmsException {
        String path = uri.getPath();
        mSrc = path.substring(path.lastIndexOf('/') + 1);
        mContentType = getTypeFromExtension(mSrc);
        if (TextUtils.isEmpty(mContentType)) {
            throw new MmsException("Type of media is unknown.");
        }
    }

    private static String getTypeFromExtension(String name) {
        int dot = name.lastIndexOf('.');
        // Lowercased with the root locale so "PHOTO.JPG" maps like "photo.jpg" in any locale. A
        // name with no dot gives an empty extension.
        String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * @return true for a Uri of the MMS store, such as a stored part
     */
    public static boolean isMmsUri(Uri uri) {
        return "mms".equals(uri.getAuthority());
    }

    static int readMediaSize(Context context, Uri uri) throws MmsException {
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            byte[] buffer = new byte[8192];
            int size = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Counts the bytes read rather than asking the provider for a size.
                size += read;
            }
            return size;
        } catch (IOException e) {
            // Read errors, including a missing file, surface as MmsException.
            throw new MmsException(e);
        }
    }

    /**
     * Reads the playing time of audio or video; media that cannot be read keeps a duration of 0.
     */
    protected void initMediaDuration() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mContext, mUri);
            String duration = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                // The metadata value is in milliseconds. A non-numeric value throws
                // NumberFormatException, caught below.
                mDuration = Integer.parseInt(duration);
            }
        } catch (RuntimeException e) {
            // Unreadable data, or a failed parse, leaves the duration at 0.
            mDuration = 0;
        } finally {
            try {
                // Release failures are ignored so cleanup cannot replace the duration already
                // read.
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // Nothing more to free.
            }
        }
    }

    /**
     * Under MMS restrictions only the content types the MMS standard names are allowed.
     */
    protected void checkContentRestriction(ContentRestrictionType restrictionType) {
        if (restrictionType != ContentRestrictionType.MMS_CONTENT_RESTRICTION) {
            return;
        }
        boolean supported;
        if (isImage()) {
            supported = ContentType.isSupportedImageType(mContentType);
        } else if (isVideo()) {
            supported = ContentType.isSupportedVideoType(mContentType);
        } else if (isAudio()) {
            supported = ContentType.isSupportedAudioType(mContentType);
        } else {
            // Text and attachments are checked against the general list of supported types.
            supported = ContentType.isSupportedType(mContentType);
        }
        if (!supported) {
            throw new UnsupportContentTypeException("Unsupported MMS content type: "
                    + mContentType);
        }
    }

    public String getTag() {
        return mTag;
    }

    public String getContentType() {
        return mContentType;
    }

    public String getSrc() {
        return mSrc;
    }

    public Uri getUri() {
        return mUri;
    }

    void setUri(Uri uri) {
        mUri = uri;
    }

    public int getMediaSize() {
        return mSize;
    }

    /**
     * @return the playing time in milliseconds, 0 if unknown or not timed
     */
    public int getDuration() {
        return mDuration;
    }

    public boolean isText() {
        return "text".equals(mTag);
    }

    public boolean isImage() {
        return "img".equals(mTag);
    }

    public boolean isVideo() {
        return "video".equals(mTag);
    }

    public boolean isAudio() {
        return "audio".equals(mTag);
    }

    public boolean isAttachment() {
        return "ref".equals(mTag);
    }

    public void addActionListener(MediaActionListener listener) {
        mActionListeners.addIfAbsent(listener);
    }

    @Override
    public void handleEvent(Event event) {
        for (MediaActionListener listener : mActionListeners) {
            // Every action listener gets each event's type, one of the SmilPlayer event names.
            listener.onMediaAction(this, event.getType());
        }
    }
}
