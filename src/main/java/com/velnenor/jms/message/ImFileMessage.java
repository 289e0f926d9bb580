/*
 * Represents a stored file-transfer message: the shared user message fields plus the file's Uri,
 * name and size. It has its own Status enum for the transfer's lifecycle instead of the chat
 * status used by text and geolocation messages.
 */
package com.velnenor.jms.message;

import android.net.Uri;

import com.velnenor.jms.contact.ImContactId;

public final class ImFileMessage extends AbstractUserMessage implements ImMessage, ImUserMessage {
    /**
     * Transfer states are read through asFileMessageStatus and reported by
     * ImFileMessageEventListener.onStatusUpdate. The values cover invitation, progress, pause and
     * completion, plus specific rejection, abort and failure reasons.
     */
    public enum Status {

        INVITED,

        ACCEPTING,

        REJECTED,

        QUEUED,

        INITIATING,

        STARTED,

        PAUSED,

        ABORTED,

        TRANSFERRED,

        FAILED,

        INVITATION_DELIVERED,

        FILE_DOWNLOADED,

        ABORTED_BY_USER,

        ABORTED_BY_REMOTE,

        ABORTED_BY_SYSTEM,

        REJECTED_BY_SECONDARY_DEVICE,

        REJECTED_BY_INACTIVITY,

        REJECTED_SPAM,

        REJECTED_LOW_SPACE,

        REJECTED_MAX_SIZE,

        REJECTED_MAX_FILE_TRANSFERS,

        REJECTED_BY_USER,

        REJECTED_BY_REMOTE,

        REJECTED_MEDIA_FAILED,

        REJECTED_BY_SYSTEM,

        PAUSED_BY_SYSTEM,

        PAUSED_BY_USER,

        FAILED_INITIATION,

        FAILED_DATA_TRANSFER,

        FAILED_SAVING,

        FAILED_INVITATION_DELIVERY,

        FAILED_FILE_DOWNLOAD,

        FAILED_SEND,
    }

    public final Uri mFile;

    public final String mFileName;

    public final long mFileSize;

    /**
     * The file fields are public finals set only here, so a file message cannot change after it is
     * built.
     */
    protected ImFileMessage(String id, ImUserMessage.Direction direction, ImContactId contact,
            long localTimestamp, long sentTimestamp, String mimeType,
            Uri file, String fileName, long fileSize) {
        super(id, direction, contact, localTimestamp, sentTimestamp, mimeType);
        mFile = file;
        mFileName = fileName;
        mFileSize = fileSize;
    }

}
