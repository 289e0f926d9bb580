/*
 * Serialises media resize batches. Each request becomes a MediaResizeTask appended to a FIFO
 * queue, and only one task runs at a time; the next starts when the running task reports
 * completion through onResizeTaskCompleted. Every task reports to one shared internal listener.
 * That listener fans each event out to all registered progress listeners and, for result and error
 * events, to the optional public completion listener. Progress percentages reach only the
 * registered progress listeners.
 */
package com.sonyericsson.conversations.ui.controller;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.model.JoynMessage;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class responsible for managing media resizing. All instantiation of
 * {@link MediaResizeTask} for resizing purposes should be made through this
 * class
 */
public final class ResizeManager implements MediaResizeTask.ResizeTaskCompletedListener {

    /**
     * May be null; every call through it is null-checked, and it never receives progress updates.
     */
    public ResizeCompletionListener mResizeCompletionListener;

    /**
     * The same instance is handed to every task, so all batches report through this one
     * dispatcher.
     */
    private ResizeProgressListener mResizeListener = new ResizeProgressListener() {

        @Override
        public final void onVideoResizeCompleted(Conversation conversation, Uri content) {
            // Iterates a snapshot of the copy-on-write list, so registering or unregistering
            // during dispatch does not throw and takes effect from the next event.
            for (ResizeProgressListener mListener : mListeners) {
                mListener.onVideoResizeCompleted(conversation, content);
            }
            if (mResizeCompletionListener != null) {
                mResizeCompletionListener.onVideoResizeCompleted(conversation, content);
            }
        }

        @Override
        public final void onVideoResizeError(Conversation conversation, String fileName) {
            for (ResizeProgressListener mListener : mListeners) {
                mListener.onVideoResizeError(conversation, fileName);
            }
            if (mResizeCompletionListener != null) {
                mResizeCompletionListener.onVideoResizeError(conversation, fileName);
            }
        }

        // Not passed to mResizeCompletionListener, whose interface has no progress method.
        @Override
        public final void onVideoResizeProgress(Conversation conversation, int progress, Uri content) {
            for (ResizeProgressListener mListener : mListeners) {
                mListener.onVideoResizeProgress(conversation, progress, content);
            }
        }

        @Override
        public final void onNonResizableMediaFound(Conversation conversation, JoynMessage joynMessage, List<Uri> uris) {
            for (ResizeProgressListener mListener : mListeners) {
                mListener.onNonResizableMediaFound(conversation, joynMessage, uris);
            }
            if (mResizeCompletionListener != null) {
                mResizeCompletionListener.onNonResizableMediaFound(conversation, joynMessage, uris);
            }
        }

        @Override
        public final void onImageResizeCompleted(Conversation conversation, Uri content) {
            for (ResizeProgressListener mListener : mListeners) {
                mListener.onImageResizeCompleted(conversation, content);
            }
            if (mResizeCompletionListener != null) {
                mResizeCompletionListener.onImageResizeCompleted(conversation, content);
            }
        }

        @Override
        public final void onImageResizeError(String fileName) {
            for (ResizeProgressListener mListener : mListeners) {
                mListener.onImageResizeError(fileName);
            }
            if (mResizeCompletionListener != null) {
                mResizeCompletionListener.onImageResizeError(fileName);
            }
        }
    };

    /**
     * Copy-on-write so events can be dispatched while listeners are added or removed; a listener
     * added twice receives each event twice.
     */
    CopyOnWriteArrayList<ResizeProgressListener> mListeners = new CopyOnWriteArrayList<ResizeProgressListener>();
    /**
     * True from the moment a task is started until that task calls onResizeTaskCompleted; keeps at
     * most one task running.
     */
    private boolean mTaskIsRunning = false;
    /**
     * FIFO order: tasks start in the order resizeMediaFromJoynMessage was called.
     */
    private Queue<MediaResizeTask> mQueue = new LinkedList<MediaResizeTask>();

    /**
     * Registers a listener to receive media progress
     *
     * @param listener
     */
    public final void registerMediaResizeProgressListener(ResizeProgressListener listener) {
        mListeners.add(listener);
    }

    /**
     * Unregisters a listener to receive media progress
     *
     * @param listener
     */
    public final void unregisterMediaResizeProgressListener(ResizeProgressListener listener) {
        // Removes only the first occurrence of a listener that was registered more than once.
        mListeners.remove(listener);
    }

    /**
     * Initiates media resizing for a list of files
     *
     * @param context the current context
     * @param conversation the conversation this resize is done for
     * @param joynMessage the message the files belong to
     * @param files list of files that should be resized (only images and videos
     *            are resized)
     */
    public final void resizeMediaFromJoynMessage(Context context, Conversation conversation,
            JoynMessage joynMessage, List<Uri> files) {
        // The manager passes itself as completion listener so the task's onPostExecute can start
        // the next queued task.
        MediaResizeTask myTask = new MediaResizeTask(context, conversation, joynMessage, files, mResizeListener, this);
        mQueue.add(myTask);
        // If a task is already running, the new task only waits in the queue.
        executeNextTask();
    }

    private void executeNextTask() {
        // Example: three quick requests start the first task and leave two queued; each completion
        // then starts exactly one more.
        if (mTaskIsRunning || mQueue.isEmpty()) {
            return;
        }
        MediaResizeTask task = mQueue.remove();
        mTaskIsRunning = true;
        // Runs on the pool executor, but the mTaskIsRunning flag still keeps tasks strictly one
        // after another.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public final void onResizeTaskCompleted() {
        // The flag must be cleared first, or executeNextTask would return early and leave the
        // queue stalled.
        mTaskIsRunning = false;
        executeNextTask();
    }
}
