package com.sonyericsson.conversations.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.text.TextUtils;

import com.android.mms.ContentRestrictionException;
import com.android.mms.model.MediaModel;
import com.google.android.mms.MmsException;

import org.w3c.dom.events.Event;

/**
 * Media model for an attachment given by a content or file Uri; the element tag passed to the
 * superclass is always "ref".
 */
public class AttachmentModel extends MediaModel {

    /**
     * Only content and file schemes are resolved here; any other scheme leaves type and source as
     * null, but the restriction check still runs.
     */
    public AttachmentModel(Context context, Uri uri) throws MmsException {
        this(context, null, null, uri);

        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            initModelFromUri(uri);
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            initModelFromFileUri(uri);
        }

        checkContentRestriction();
    }

    public AttachmentModel(Context context, String contentType, String src, Uri uri)
            throws MmsException {
        // Builds the model without resolving the Uri, so callers must supply type and source
        // themselves.
        super(context, "ref", contentType, src, uri);
    }

    @Override
    public void handleEvent(Event evt) {
    }

    private void initModelFromUri(Uri uri) throws MmsException {
        ContentResolver cr = mContext.getContentResolver();
        Cursor c = SqliteWrapper.query(mContext, cr, uri, null, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    // Get the path and the mime type.
                    String path;
                    if (isMmsUri(uri)) {
                        // MMS part rows store the file path in "_data" and the MIME type in "ct";
                        // a missing column throws rather than returning -1.
                        path = c.getString(c.getColumnIndexOrThrow("_data"));
                        mContentType = c.getString(c.getColumnIndexOrThrow("ct"));
                    } else {
                        path = uri.getPath();
                        mContentType = cr.getType(uri);
                    }
                    // Keeps only the last path segment, e.g. "/parts/PART_123" gives "PART_123"; a
                    // path without '/' is kept whole.
                    mSrc = path.substring(path.lastIndexOf('/') + 1);

                    // The mime type cannot be empty.
                    if (TextUtils.isEmpty(mContentType)) {
                        throw new MmsException("Type of media is unknown.");
                    }
                } else {
                    // Bad uri.
                    throw new MmsException("Nothing found: " + uri);
                }
            } finally {
                // Closed in finally so the cursor is released on every thrown MmsException too.
                c.close();
            }
        } else {
            throw new MmsException("Bad URI: " + uri);
        }
    }

    /**
     * Hook for checking the incoming content against a size restriction. No restriction is
     * applied here.
     *
     * @throws ContentRestrictionException
     */
    protected void checkContentRestriction() throws ContentRestrictionException {
    }

    /**
     * Check if drm protection allows this message to be forwarded.
     * @return Returns true is it is allowed to forward, false if protection scheme does not allow
     *         forwarding.
     */
    public boolean isAllowedToForward() {
        // Throws NullPointerException if no content type was ever set.
        return !mContentType.equals("application/vnd.oma.drm.message");
    }
}
