/*
 * Builds the percentage text of a file message transfer and keeps a header TextView updated with
 * it. getFormattedFileProgressText() gives an initial value from the transfer size held by message
 * storage. A FileDeliveryListener from getFileDeliveryListener, once registered for message
 * events, matches progress events to this message id and posts new text to the header view. It
 * holds the handler weakly and unregisters itself when the handler is gone or a status ends the
 * transfer. Both paths share calculateFileProgressPercentage and the static formatter.
 */
package com.sonyericsson.conversations.messages.itemview.file;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.model.JoynMessage;
import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.message.ImFileMessage;
import com.velnenor.jms.message.ImFileMessageEventListener;

import java.lang.ref.WeakReference;

/**
 * Handles core chat specific logic needed for this file message view.
 */
public final class FileProgressHandler {
    /**
     * The message object that this FileProgressHandler handles.
     */
    public final JoynMessage mJoynMessage;

    /**
     * Used to resolve the sending or receiving label strings.
     */
    public final Context mContext;

    /**
     * Receives progress text from the listener through View.post, so updates run on the thread
     * that owns the view.
     */
    final TextView mHeaderTextView;

    public FileProgressHandler(final Context context, final JoynMessage joynMessage, final TextView headerTextView) {
        mContext = context;
        mJoynMessage = joynMessage;
        mHeaderTextView = headerTextView;
    }

    /**
     * @return A new listener that updates the header text of this handler's message.
     */
    public FileDeliveryListener getFileDeliveryListener() {
        return new FileDeliveryListener(this);
    }

    /**
     * @return The progress text for the part of the file transferred so far.
     */
    public SpannableStringBuilder getFormattedFileProgressText() {
        // A null Long means storage reports no ongoing size and is treated as 0. Example: null
        // with any nonzero file size gives "0%".
        Long progress = ApiHolder.getApis().getImMessageStorageApi()
                .getOngoingFileTransferSize(mJoynMessage.getMessageId());
        long fileSize = ((ImFileMessage) mJoynMessage.mImMsg).mFileSize;
        return new SpannableStringBuilder(getFormattedFileProgressText(mContext, mJoynMessage,
                calculateFileProgressPercentage(progress != null ? progress : 0, fileSize)));
    }

    /**
     * The listener that listens for file message delivery events.
     * Updates the header text with the transfer progress.
     */
    public static final class FileDeliveryListener implements ImFileMessageEventListener {
        /**
         * Weak, so a registered listener does not keep the handler, its context or its view
         * reachable.
         */
        private final WeakReference<FileProgressHandler> mFileProgressHandlerReference;

        public FileDeliveryListener(final FileProgressHandler fileProgressHandler) {
            mFileProgressHandlerReference = new WeakReference<>(fileProgressHandler);
        }

        private void unregisterThisMessageEventListener() {
            ApiHolder.getApis().getImMessageStorageApi().unregisterMessageEventListener(this);
        }

        /**
         * Returns false and unregisters when the handler has been collected. A null current
         * message id never matches, so such events are ignored.
         */
        private boolean shouldHandleEvent(final FileProgressHandler fileProgressHandler, final String messageId) {
            if (fileProgressHandler == null) {
                unregisterThisMessageEventListener();
                return false;
            }

            final String currentMessageId = fileProgressHandler.mJoynMessage.getMessageId();

            return currentMessageId != null && currentMessageId.equals(messageId);
        }

        @Override
        public void onProgressUpdate(final ImConversationId imConversationId, final String messageId, final long progress) {
            final FileProgressHandler fileProgressHandler = mFileProgressHandlerReference.get();
            if (shouldHandleEvent(fileProgressHandler, messageId)) {
                final long fileSize = ((ImFileMessage) fileProgressHandler.mJoynMessage.mImMsg).mFileSize;
                final TextView headerTextView = fileProgressHandler.mHeaderTextView;
                // Progress events may arrive off the UI thread; posting to the view moves the
                // setText call onto the thread that owns the view.
                headerTextView.post(new Runnable() {
                    @Override
                    public void run() {
                        headerTextView.setText(getFormattedFileProgressText(fileProgressHandler.mContext,
                                fileProgressHandler.mJoynMessage,
                                FileProgressHandler.calculateFileProgressPercentage(progress, fileSize)));
                    }
                });
            }
        }

        @Override
        public void onStatusUpdate(final ImConversationId imConversationId, final String messageId,
                                   final ImFileMessage.Status status) {
            final FileProgressHandler fileProgressHandler = mFileProgressHandlerReference.get();
            if (!shouldHandleEvent(fileProgressHandler, messageId)) {
                return;
            }
            // The listed statuses end the transfer, so the listener unregisters itself; any other
            // status keeps it registered for further progress.
            switch (status) {
                case INVITATION_DELIVERED:
                case FAILED:
                case FAILED_DATA_TRANSFER:
                case FAILED_SAVING:
                case FAILED_SEND:
                case REJECTED_BY_SYSTEM:
                case REJECTED_LOW_SPACE:
                case REJECTED_BY_USER:
                case REJECTED_MAX_SIZE:
                case REJECTED_BY_INACTIVITY:
                case ABORTED_BY_REMOTE:
                case REJECTED_MAX_FILE_TRANSFERS:
                case REJECTED_SPAM:
                    // No more progress to show, remove listener
                    unregisterThisMessageEventListener();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Multiplies before dividing so integer division keeps precision, and the result truncates.
     * Example: progress 250 of 1000 gives 25; 999 of 1000 gives 99.
     */
    public static int calculateFileProgressPercentage(final long progress, final long fileSize) {
        return (int) (progress * 100 / fileSize);
    }

    /**
     * Chooses the sending label for sent messages and the incoming label otherwise, then appends a
     * space, the number and a percent sign, such as the label followed by " 25%".
     */
    public static StringBuilder getFormattedFileProgressText(
            final Context context, final JoynMessage sharedFileMsg, final int progress) {
        final String text;

        if (sharedFileMsg.isSentMessage()) {
            text = context.getString(R.string.conversations_strings_sending_txt);
        } else {
            text = context.getString(R.string.conversations_strings_filetransfer_status_inprogress_incomming);
        }

        return new StringBuilder(text).append(" ").append(progress).append("%");
    }
}
