/*
 * Runs one batch of media files through resizing on an AsyncTask background thread. It sorts the
 * URIs by MIME type and reports the files that are neither image nor video in one call. It then
 * resizes images one at a time, reporting each result or error. Finally it hands all videos to
 * MediaUtil.resizeVideo with an inner listener that turns elapsed time into percent progress. When
 * the background work returns, onPostExecute tells the completion listener so its owner can start
 * the next task.
 */
package com.sonyericsson.conversations.ui.controller;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.model.JoynMessage;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.util.MediaUtil;
import com.google.android.mms.ContentType;
import com.velnenor.conversations.util.videotranscoder.VideoResizeProgressListener;
import com.velnenor.jms.exception.ImServiceException;

import java.util.ArrayList;
import java.util.List;

/**
 * Performs resizing of a list of files in the background.
 */
final class MediaResizeTask extends AsyncTask<Void, Object, Void> {
    /**
     * Receives every result, error and progress event of this batch; when created by ResizeManager
     * it is that manager's fan-out listener.
     */
    private final ResizeProgressListener mListener;
    private final Context mContext;
    /**
     * Stored as given and not copied, so the batch sees whatever the list holds when
     * doInBackground iterates it.
     */
    private final List<Uri> mFiles;
    private final Conversation mConversation;
    private final JoynMessage mJoynMessage;
    /**
     * Notified exactly once, from onPostExecute, after the whole batch has gone through
     * resizeFiles.
     */
    private ResizeTaskCompletedListener mResizeTaskCompletedListener;

    /**
     * Interface for receiving a callback when the task has completed.
     */
    interface ResizeTaskCompletedListener {
        void onResizeTaskCompleted();
    }

    /**
     * Holds state for one video at a time: each onStartVideoResize overwrites the current URI,
     * duration and last reported percent.
     */
    private VideoResizeProgressListener mVideoResizeProgressListener = new VideoResizeProgressListener() {

        private int mLastUpdate = 0;
        private long mDuration;
        private Uri mCurrentVideo;

        @Override
        public final void onVideoResizeElapsedTime(long elapsedTime) {
            // The multiplication is done in long before dividing, so only the final result is
            // truncated: elapsed 3000 of duration 12000 gives 300000 / 12000 = 25.
            int progress = (int) (elapsedTime * 100 / mDuration);
            // Only strictly higher percentages are forwarded, so repeated callbacks inside the
            // same percent are dropped; a second 25 after 25 sends nothing.
            if (progress > mLastUpdate) {
                mLastUpdate = progress;
                mListener.onVideoResizeProgress(mConversation, mLastUpdate, mCurrentVideo);
            }
        }

        @Override
        public final void onStartVideoResize(Uri source, long duration) {
            mCurrentVideo = source;
            // Reset so the new video reports its progress from the first whole percent again
            // instead of staying silent until it passes the previous video's value.
            mLastUpdate = 0;
            mDuration = duration;
        }

        @Override
        public final void onVideoResizeCompleted(Uri destination) {
            // Intermediate updates carry the source URI, but the final 100 sent to the listener
            // carries the destination URI, followed by the completion event.
            publishProgress(100, mCurrentVideo);
            mListener.onVideoResizeProgress(mConversation, 100, destination);
            mListener.onVideoResizeCompleted(mConversation, destination);
        }

        @Override
        public final void onVideoResizeFailed(String fileName) {
            mListener.onVideoResizeError(mConversation, fileName);
        }
    };

    /**
     * Creates a new resize task
     *
     * @param context the current context
     * @param conversation the conversation this resize is done for
     * @param joynMessage the message the files belong to
     * @param files list of files to resize
     * @param listener listener receiving information about the progress of the
     *            resizing
     * @param completedListener listener notified when the task has completed
     */
    MediaResizeTask(Context context, Conversation conversation, JoynMessage joynMessage,
            List<Uri> files, ResizeProgressListener listener, ResizeTaskCompletedListener completedListener) {
        mListener = listener;
        mContext = context;
        mFiles = files;
        mConversation = conversation;
        mJoynMessage = joynMessage;
        mResizeTaskCompletedListener = completedListener;
    }

    private Void resizeFiles() {
        List<Uri> unresizableFiles = new ArrayList<Uri>();
        List<Uri> imagesToResize = new ArrayList<Uri>();
        List<Uri> videosToResize = new ArrayList<Uri>();

        // Each file lands in exactly one of the three lists; anything whose MIME type is not
        // recognised as video or image is treated as unresizable.
        for (Uri fileUri : mFiles) {
            String mimeType = MediaUtil.getMimeType(mContext, fileUri);
            if (ContentType.isVideoType(mimeType)) {
                videosToResize.add(fileUri);
            } else if (ContentType.isImageType(mimeType)) {
                imagesToResize.add(fileUri);
            } else {
                unresizableFiles.add(fileUri);
            }
        }

        // Sent before any resizing starts and even when the list is empty.
        mListener.onNonResizableMediaFound(mConversation, mJoynMessage, unresizableFiles);

        for (Uri file : imagesToResize) {
            try {
                // A failure on one image is logged and reported by file name, and the loop
                // continues with the next image.
                Uri resizedImageUri = MediaUtil.resizeImage(file, ApiHolder.getApis().getImFileApi());
                mListener.onImageResizeCompleted(mConversation, resizedImageUri);
            } catch (ImServiceException e) {
                LogUtil.w("Unable to resize image: " + file);
                mListener.onImageResizeError(MediaUtil.getFileNameFromUri(mContext, file));
            }
        }

        // Videos are handed over together after all images; their progress, results and errors
        // arrive through mVideoResizeProgressListener.
        MediaUtil.resizeVideo(mContext, videosToResize, mVideoResizeProgressListener);

        return null;
    }

    @Override
    protected final Void doInBackground(Void... params) {
        return resizeFiles();
    }

    @Override
    protected final void onPostExecute(Void aVoid) {
        // AsyncTask runs this on the UI thread once doInBackground has returned; ResizeManager
        // uses it to start its next queued task.
        mResizeTaskCompletedListener.onResizeTaskCompleted();
    }
}
