/*
 * Looks up the icon of a file transfer in the file transfer content provider and turns the stored
 * string into a Uri. getFileIcon builds a row URI from the transfer ID and reads a single column.
 * It reports a missing row, or any runtime failure while querying, as
 * ImPersistentStorageException. An empty icon column is a normal null result.
 */
package com.velnenor.jms.message;

import android.database.Cursor;
import android.net.Uri;

import com.garvivan.services.rcs.filetransfer.FileTransferLog;
import com.velnenor.jms.ContentResolver;
import com.velnenor.jms.exception.ImPersistentStorageException;
import com.velnenor.jms.util.LogUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The file icon manager
 */
public class ImFileIconManager {

    /**
     * Only one column is requested, so the icon value is always read at index 0 below.
     */
    private static final String[] FILETRANSFER_PROVIDER_FILE_ICON_PROJECTION = {
        "fileicon"
    };

    /**
     * Synchronized wrapper: single adds and removes are serialized, but iterating the set requires
     * holding its lock.
     */
    public final Set<ImFileIconListener> mListeners = Collections
            .synchronizedSet(new HashSet<ImFileIconListener>());

    private final ContentResolver mContentResolver;

    public ImFileIconManager(ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }

    final Uri getFileIcon(String transferId) throws ImPersistentStorageException {
        Cursor cursor = null;
        if (LogUtil.DEBUG) {
            LogUtil.log("msg ").add(transferId).flushAsDebug();
        }
        // For example, transfer ID "abc" gives the provider's content URI with "/abc" appended,
        // addressing that single transfer row.
        Uri transferUri = Uri.withAppendedPath(FileTransferLog.CONTENT_URI, transferId);
        try {
            cursor = mContentResolver.query(transferUri, FILETRANSFER_PROVIDER_FILE_ICON_PROJECTION,
                    null, null, null);
            // An empty cursor means no such transfer exists, which is an error, unlike a null icon
            // value.
            if (!cursor.moveToFirst()) {
                throw new ImPersistentStorageException(
                        "Failed to get file icon from file transfer provider for file transfer '"
                                + transferId + "' because file transfer does not exists!");
            }
            String fileicon = cursor.getString(0);
            if (fileicon == null) {
                // Having no icon is okay
                return null;
            }
            return Uri.parse(fileicon);
        } catch (RuntimeException e) {
            throw new ImPersistentStorageException(
                    "Failed to get file icon from file transfer provider for file transfer '"
                            + transferId + "'!", e);
        } finally {
            // Closes the cursor on every exit path, including the early null return and both
            // throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
