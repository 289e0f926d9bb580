/*
 * Builds an attachment media model tagged "ref" whose content type and source name come from a
 * URI. The URI constructor chains to the four-argument one with null type and source, then fills
 * them by scheme: content URIs are queried through the resolver, file URIs go to
 * initModelFromFileUri. An MMS restriction check runs only when that restriction type is
 * requested. isAllowedToForward decides forwarding from the stored content type.
 */
package com.android.mms.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.android.mms.ContentRestrictionException;
import com.google.android.mms.MmsException;
import android.database.sqlite.SqliteWrapper;

import org.w3c.dom.events.Event;

public class AttachmentModel extends MediaModel {
    public AttachmentModel(Context context, Uri uri, MediaModel.ContentRestrictionType contentRestrictionType) throws MmsException {
        this(context, null, null, uri);
        String scheme = uri.getScheme();
        // Schemes other than content or file leave mContentType and mSrc as the chained
        // constructor left them.
        if ("content".equals(scheme)) {
            initModelFromUri(uri);
        } else if ("file".equals(scheme)) {
            initModelFromFileUri(uri);
        }
        if (contentRestrictionType == ContentRestrictionType.MMS_CONTENT_RESTRICTION) {
            checkMmsAttachmentContentRestriction();
        }
    }

    public AttachmentModel(Context context, String contentType, String src, Uri uri) throws MmsException {
        super(context, "ref", contentType, src, uri);
    }

    public AttachmentModel(Context context, String contentType, String src, Uri uri, int i) {
        super(context, "ref", contentType, src, uri, i);
        this.mContentType = contentType;
        this.mSrc = src;
    }

    @Override
    public void handleEvent(Event event) {
    }

    private void initModelFromUri(Uri uri) throws MmsException {
        ContentResolver contentResolver = this.mContext.getContentResolver();
        Cursor query = SqliteWrapper.query(this.mContext, contentResolver, uri, null, null, null, null);
        // A null cursor means the URI could not be queried, so it is rejected before any row is
        // read.
        if (query == null) {
            throw new MmsException("Bad URI: " + uri);
        }
        try {
            if (query.moveToFirst()) {
                String string;
                // MMS URIs take the path and type from the row's _data and ct columns; other URIs
                // use the URI path and the resolver's reported type.
                if (isMmsUri(uri)) {
                    string = query.getString(query.getColumnIndexOrThrow("_data"));
                    this.mContentType = query.getString(query.getColumnIndexOrThrow("ct"));
                } else {
                    string = uri.getPath();
                    this.mContentType = contentResolver.getType(uri);
                }
                // Keeps the text after the last character 47; when that character is absent
                // lastIndexOf gives -1, so the whole string is kept.
                this.mSrc = string.substring(string.lastIndexOf(47) + 1);
                // mSrc is already set when an empty type throws here.
                if (TextUtils.isEmpty(this.mContentType)) {
                    throw new MmsException("Type of media is unknown.");
                }
            } else {
                throw new MmsException("Nothing found: " + uri);
            }
        } finally {
            // Runs on every path, including each throw above, so the cursor is closed.
            query.close();
        }
    }

    private void checkMmsAttachmentContentRestriction() throws ContentRestrictionException {
    }

    public boolean isAllowedToForward() {
        // Exact, case-sensitive match: only this one type blocks forwarding.
        return !this.mContentType.equals("application/vnd.oma.drm.message");
    }
}
