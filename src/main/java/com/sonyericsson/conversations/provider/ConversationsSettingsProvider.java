/*
 * Serves a read-only content provider whose one matched URI, the settings path under the
 * com.sonyericsson.conversations authority, returns a single-row cursor of MMS limits. query
 * matches the URI and delegates to matrixBuilder, which reads the message size and recipient count
 * from MmsConfig. The two image dimensions instead come from fields that onCreate sets. Insert,
 * update, delete and getType change nothing and return 0 or null.
 */
package com.sonyericsson.conversations.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.android.mms.MmsConfig;

/**
 * A content provider to access different system settings.
 */
public class ConversationsSettingsProvider extends ContentProvider {

    private static final int SETTINGS = 1;

    private static final String AUTHORITY = "com.sonyericsson.conversations";

    private static final String SETTINGS_URI = "settings";

    /**
     * Values are added to the row in matrixBuilder in this same order, so this array and those add
     * calls must be reordered together.
     */
    private static final String[] SETTINGS_COLUMN_NAMES = { Conversations.SettingsColumns.MMS_MAX_SIZE,
            Conversations.SettingsColumns.MAX_RECIPIENTS, Conversations.SettingsColumns.MMS_IMAGE_MAX_LARGER_DIMENSION,
            Conversations.SettingsColumns.MMS_IMAGE_MAX_SMALLER_DIMENSION };

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI(AUTHORITY, SETTINGS_URI, SETTINGS);
    }

    private int mMmsImageMaxLargerDimension;

    private int mMmsImageMaxSmallerDimension;

    private int mMmsImageMaxLargerDimensionDefaultValue = 640;

    private int mMmsImageMaxSmallerDimensionDefaultValue = 480;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // These are fixed at 640 and 480 each time the provider is created, and nothing shown
        // changes them afterward.
        mMmsImageMaxLargerDimension = mMmsImageMaxLargerDimensionDefaultValue;
        mMmsImageMaxSmallerDimension = mMmsImageMaxSmallerDimensionDefaultValue;

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        MatrixCursor matrixCursor = null;

        switch (sUriMatcher.match(uri)) {
        case SETTINGS:
            matrixCursor = matrixBuilder(SETTINGS);
            break;
        // Any unmatched URI returns a null cursor instead of throwing.
        default:
            matrixCursor = null;
        }
        return matrixCursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    private MatrixCursor matrixBuilder(int actionCase) {
        int mmsMaxSize = 0;
        int maxRecipients = 0;
        MatrixCursor matrixCursor = null;

        switch (actionCase) {
        case SETTINGS:
            // MmsConfig is initialized lazily on the first query, using the provider's context, so
            // the getters below read loaded values.
            if (!MmsConfig.isMmsConfigInited()) {
                MmsConfig.init(getContext());
            }

            // This is bytes we want KB
            mmsMaxSize = MmsConfig.getMaxMessageSizeWithOverhead() >> 10;
            // The size on the line above is shifted right by 10, which truncates: 307300 bytes
            // becomes 300 KB.
            maxRecipients = MmsConfig.getMaxRecipientCount();
            matrixCursor = new MatrixCursor(SETTINGS_COLUMN_NAMES);
            MatrixCursor.RowBuilder rb = matrixCursor.newRow();
            rb.add(mmsMaxSize);
            rb.add(maxRecipients);
            rb.add(mMmsImageMaxLargerDimension);
            rb.add(mMmsImageMaxSmallerDimension);
            break;
        }
        // Any actionCase other than SETTINGS falls through the switch and returns null.
        return matrixCursor;

    }
}
