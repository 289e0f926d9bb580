/*
 * Builds the gallery's list of pictures and videos from the device's external media store.
 * loadInBackground runs two content-resolver queries through a shared query helper, one for images
 * and one for videos. It merges the rows into a single list, newest first. GIFs over the MMS size
 * limit and any row whose file path contains "XPERIA" are left out. The lifecycle overrides keep
 * no cached result, so a load only runs when one is forced or a content change was recorded, and
 * results that arrive after a stop or reset are dropped.
 */
package com.sonyericsson.conversations.ui.gallery;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.android.mms.MmsConfig;
import com.velnenor.conversations.debug.ErrorUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Loads videos and images from MediaStore
 */
final class GalleryMediaStoreLoader extends AsyncTaskLoader<List<MediaStoreData>> {

    /**
     * Columns are looked up by name in query, so their order here does not matter; each column
     * read there must appear in this list.
     */
    private final String[] mImageProjection = {
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.MINI_THUMB_MAGIC,
            MediaStore.Images.ImageColumns.SIZE,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.MIME_TYPE,
            MediaStore.Images.ImageColumns.DATA
    };
    private final String[] mVideoProjection = {
            MediaStore.Video.VideoColumns._ID,
            MediaStore.Video.VideoColumns.MINI_THUMB_MAGIC,
            MediaStore.Video.VideoColumns.SIZE,
            MediaStore.Video.VideoColumns.DATE_TAKEN,
            MediaStore.Video.VideoColumns.MIME_TYPE,
            MediaStore.Video.VideoColumns.DATA
    };

    GalleryMediaStoreLoader(final Context context) {
        super(context);
    }

    @Override
    public void onStartLoading() {
        // Loads only if onContentChanged was called earlier; otherwise the caller has to call
        // forceLoad itself to get data.
        if (takeContentChanged()) {
            forceLoad();
        }
    }

    @Override
    public void onStopLoading() {
        // Cancels any running background load; its result is then not delivered.
        cancelLoad();
    }

    @Override
    public void onReset() {
        super.onReset();
        onStopLoading();
    }

    @Override
    public void onAbandon() {
        super.onAbandon();
    }

    @Override
    public List<MediaStoreData> loadInBackground() {
        // Both queries return mutable ArrayLists, so the video rows can be appended to the image
        // list.
        List<MediaStoreData> data = queryImages();
        data.addAll(queryVideos());
        Collections.sort(data, new Comparator<MediaStoreData>() {
            @Override
            public int compare(final MediaStoreData lhs, final MediaStoreData rhs) {
                // The arguments are swapped to sort in descending order: for dates 300 and 100,
                // Long.compare(100, 300) is negative, so 300 comes first.
                return Long.compare(rhs.mDateTaken, lhs.mDateTaken);
            }
        });
        return data;
    }

    private List<MediaStoreData> queryVideos() {
        // DATE_TAKEN serves as both the database sort key and the column read into each item.
        return query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                mVideoProjection,
                MediaStore.Video.VideoColumns.DATE_TAKEN,
                MediaStore.Video.VideoColumns._ID,
                MediaStore.Video.VideoColumns.SIZE,
                MediaStore.Video.VideoColumns.DATE_TAKEN,
                MediaStore.Video.VideoColumns.MIME_TYPE,
                MediaStoreData.MediaStoreType.VIDEO,
                MediaStore.Video.VideoColumns.DATA);
    }

    private List<MediaStoreData> queryImages() {
        return query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                mImageProjection,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.SIZE,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.MIME_TYPE,
                MediaStoreData.MediaStoreType.IMAGE,
                MediaStore.Images.ImageColumns.DATA);
    }

    /**
     * The URI doubles as the base of each item's URI. The three type-specific column names allow
     * the same code to read both the image and the video tables.
     */
    private List<MediaStoreData> query(final Uri contentUri,
                                       final String[] projection,
                                       final String sortOrder,
                                       final String rowIdColumn,
                                       final String sizeColumn,
                                       final String dateTakenColumn,
                                       final String mimeTypeColumn,
                                       final MediaStoreData.MediaStoreType type,
                                       String dataColumn) {
        final List<MediaStoreData> data = new ArrayList<>();
        final Cursor cursor = getContext().getContentResolver()
                .query(contentUri, projection, null, null, sortOrder + " DESC");
        // A null cursor is treated as no media rather than as an error.
        if (cursor == null) {
            return data;
        }

        try {
            // A missing column throws IllegalArgumentException before any row is read, so the
            // catch below then returns an empty list.
            final int columnRowId = cursor.getColumnIndexOrThrow(rowIdColumn);
            final int columnSize = cursor.getColumnIndexOrThrow(sizeColumn);
            final int columnDateTaken = cursor.getColumnIndexOrThrow(dateTakenColumn);
            final int columnMimeType = cursor.getColumnIndexOrThrow(mimeTypeColumn);
            final int columnData = cursor.getColumnIndexOrThrow(dataColumn);

            while (cursor.moveToNext()) {
                boolean shouldDisplay = true;
                long rowId = cursor.getLong(columnRowId);
                // SIZE is read as a string and parsed only for GIFs; a null or non-numeric size on
                // a GIF row is treated as not too large.
                String size = cursor.getString(columnSize);
                long dateTaken = cursor.getLong(columnDateTaken);
                String mimeType = cursor.getString(columnMimeType);
                String dataColumnValue = cursor.getString(columnData);

                // Skip GIFs too large to send and files under an XPERIA path
                if ("image/gif".equals(mimeType)
                        && isGifTooLarge(size)
                        || dataColumnValue.contains("XPERIA")) {
                    shouldDisplay = false;
                }
                if (shouldDisplay) {
                    data.add(new MediaStoreData(rowId,
                                    Uri.withAppendedPath(contentUri, Long.toString(rowId)),
                                    mimeType,
                                    type,
                                    dateTaken)
                    );
                }
            }
        } catch (IllegalArgumentException e) {
            ErrorUtil.handleUnsupportedCase("Illegal argument when getting column");
        } finally {
            // The cursor is closed on every path, including after a failed column lookup.
            cursor.close();
        }

        return data;
    }

    private static boolean isGifTooLarge(final String size) {
        try {
            // Only sizes strictly above the limit count as too large; a size equal to the limit is
            // kept.
            return Long.parseLong(size) > MmsConfig.getMaxMessageSizeWithOverhead();
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public void deliverResult(final List<MediaStoreData> data) {
        // Since nothing is cached, a result that arrives while stopped or reset is simply
        // discarded.
        if (isReset() || !isStarted()) {
            return;
        }
        super.deliverResult(data);

    }
}
