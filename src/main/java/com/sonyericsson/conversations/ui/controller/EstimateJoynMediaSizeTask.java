/*
 * Finds the total size of a list of files off the main thread and, when every size is known, asks
 * MediaUtil for a default compressed-size estimate. Both numbers are gathered in an
 * EstimatedJoynMediaSizeResult in doInBackground. AsyncTask then delivers that result to
 * onPostExecute on the main thread. There the sizes are passed to the listener, along with the
 * conversation, message and Uri list the task was built with.
 */
package com.sonyericsson.conversations.ui.controller;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.model.JoynMessage;
import com.velnenor.conversations.util.MediaUtil;

import java.util.Iterator;
import java.util.List;

final class EstimateJoynMediaSizeTask extends AsyncTask<Void, Void, EstimatedJoynMediaSizeResult> {
    private final Context mContext;
    private final Conversation mConversation;
    private final JoynMessage mJoynMessage;
    private final EstimateListener mListener;
    private final List<Uri> mFileUris;

    public EstimateJoynMediaSizeTask(Context context, Conversation conversation, JoynMessage joynMessage, List<Uri> fileUris, EstimateListener listener) {
        super();
        this.mFileUris = fileUris;
        this.mContext = context;
        this.mConversation = conversation;
        this.mJoynMessage = joynMessage;
        this.mListener = listener;
    }

    @Override
    protected void onPostExecute(EstimatedJoynMediaSizeResult result) {
        // result cannot be null here, because doInBackground returns its result object on every
        // path.
        this.mListener.onEstimateDone(this.mConversation, this.mJoynMessage, result.originalSize, result.resizedSize, this.mFileUris);
    }

    @Override
    protected EstimatedJoynMediaSizeResult doInBackground(Void[] params) {
        EstimatedJoynMediaSizeResult mediaSizeResult = new EstimatedJoynMediaSizeResult();
        Iterator<Uri> iterator = this.mFileUris.iterator();
        while(iterator.hasNext()) {
            long fileSize = MediaUtil.getUriFileSize(this.mContext, iterator.next());
            // -1 marks an unknown size; the loop returns early with resizedSize left at 0 and
            // originalSize holding only the files summed so far; for example, sizes 200 then -1
            // give originalSize 200 and resizedSize 0.
            if(fileSize != -1L) {
                mediaSizeResult.originalSize += fileSize;
            } else {
                // size unknown, no compression estimate
                return mediaSizeResult;
            }
        }
        // Reached only when every size was known; for an empty list, originalSize stays 0 and the
        // estimate is still requested.
        mediaSizeResult.resizedSize = MediaUtil.getDefaultCompressionEstimate(this.mContext, ApiHolder.getApis().getImFileApi(), this.mFileUris);
        return mediaSizeResult;
    }

    /**
     * Implemented by the caller to receive both sizes; resizedSize is 0 whenever any file size was
     * unknown.
     */
    interface EstimateListener {
        void onEstimateDone(Conversation conversation, JoynMessage joynMessage, long originalSize, long resizedSize, List<Uri> fileUris);
    }

}
