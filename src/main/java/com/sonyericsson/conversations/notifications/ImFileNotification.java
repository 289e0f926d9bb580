package com.sonyericsson.conversations.notifications;

import android.net.Uri;

import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.message.ImFileMessage;
import com.velnenor.jms.message.ImMessage;

import java.io.Serializable;

/**
 * Notification wrapper for immediate (one to one and group) file messages.
 */
public class ImFileNotification extends BaseImUserMessageNotification implements ImNotification, ImMessage,
        Serializable {

    /**
     * Fields are kept as plain serializable values, with the Uri stored as a string, so the whole
     * object can be serialized.
     */
    private static final long serialVersionUID = 1L;
    private String mFilename;
    private long mFileSize;
    private String mFileUri;
    private long mCurrentFileSize = 0;
    private FileMessageState mState;

    /**
     * Defines the max range of a progress bar to be the same as 100%
     */
    public static final int PERCENTAGE_MAX = 100;
    public static final int PERCENTAGE_MIN = 0;

    /**
     * Indicates different states of a file transfer invitation.
     */
    public enum FileMessageState {
        /** Invites have been received. */
        INVITED,
        /** The transfer is now in progress. */
        IN_PROGRESS,
        /** The transfer has been paused. */
        PAUSED,
        /** The invite was accepted. */
        ACCEPTED,
        /** The transfer has finished. */
        FINISHED,
        /** The transfer has failed. */
        FILE_ERROR
    }

    /**
     * Constructor.
     *
     * @param message The ImFileMessage.
     * @param conversationId The ImConversationId.
     * @param when When the notification was created.
     * @param state The FileMessageState.
     */
    public ImFileNotification(ImFileMessage message, ImConversationId conversationId,
            long when, FileMessageState state) {
        super(message, conversationId, when);
        mState = state;
        mFilename = message.mFileName;
        mFileSize = message.mFileSize;
        Uri uri = message.mFile;
        if (uri != null) {
            mFileUri = uri.toString();
        }
    }

    /**
     * Progress is derived from this value and the file size; it is not clamped to the file size.
     */
    void updateCurrentFileSize(long currentFileSize) {
        mCurrentFileSize = currentFileSize;
    }

    /**
     * Returns the filename of the file to be transferred.
     * @return The filename.
     */
    String getFilename() {
        return mFilename;
    }

    /**
     * Returns the size of the file to be transferred.
     * @return The file size.
     */
    long getFileSize() {
        return mFileSize;
    }

    /**
     * Returns the state {@link FileMessageState} of the transfer.
     * @return The state.
     */
    FileMessageState getState() {
        return mState;
    }

    void setState(FileMessageState state) {
        mState = state;
    }

    /**
     * Calculate the percentage of the file transfer that has been completed.
     * @return The percentage.
     */
    int getPercentageProgress() {
        // For example, 512 of 2048 bytes gives 25. A file size of 0 divides a double by zero, and
        // the int cast then turns the result into 0 or the int maximum.
        return (int) Math.round(mCurrentFileSize * 100.0 / mFileSize);
    }

    /**
     * Parses the stored string each time, so every call gets a new Uri, or null when the message
     * had no file.
     */
    Uri getFileUri() {
        if (mFileUri == null) {
            return null;
        }
        return Uri.parse(mFileUri);
    }

    @Override
    public Enum getStatus() {
        return null;
    }
}
