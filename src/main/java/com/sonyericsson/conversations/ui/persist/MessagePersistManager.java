package com.sonyericsson.conversations.ui.persist;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This is a singleton class used to implement draft saving asynchronously. Each task is saved in a
 * queue that is traversed by a background service that MessagePersistManager starts when a new
 * task is pushed. The service takes the tasks out of the queue via pollSaveDraftTask() and
 * processes them in order.
 */
public class MessagePersistManager {

    private static final String TAG = "SaveDraftManager";

    private MessagePersistListener mSaveDraftListener;

    /**
     * Internal covers queued saves until the service calls persistDone(); external covers work
     * bracketed by onExternalTaskStart()/onExternalTaskDone(). The listener fires only when both
     * are false.
     */
    private boolean mIsInternalTaskOngoing = false;
    private boolean mIsExternalTaskOngoing = false;

    private ConcurrentLinkedQueue<SaveDraftTask> mDraftQueue = new ConcurrentLinkedQueue<SaveDraftTask>();

    public static interface MessagePersistListener {
        public void allTaskesFinished();
    }

    public static MessagePersistManager getInstance() {
        return SaveDraftManagerHolder.INSTANCE;
    }

    private MessagePersistManager() {

    }

    /**
     * Only one listener is held; registering replaces any previous one.
     */
    public synchronized void registerMessagePersistListener(MessagePersistListener target) {
        mSaveDraftListener = target;
    }

    /**
     * Clears the listener only if it is the one registered, so a stale caller cannot remove a
     * newer listener.
     */
    public synchronized void unregisterMessagePersistListener(MessagePersistListener target) {
        if (mSaveDraftListener == target) {
            mSaveDraftListener = null;
        }
    }

    public synchronized boolean isTaskOngoing() {
        return mIsInternalTaskOngoing || mIsExternalTaskOngoing;
    }

    /**
     * Push a new task in the queue and start processing it. It will be processed on a background
     * service call.
     */
    public synchronized void pushSaveDraftTask(SaveDraftTask draft) {
        if (draft != null) {
            // Set before the task is queued so isTaskOngoing() is already true when this returns,
            // even before the service runs.
            mIsInternalTaskOngoing = true;
            mDraftQueue.add(draft);
            // start the service in charge of polling and running the queued tasks
            Context context = draft.getContext();
            Intent intent = new Intent(context, SaveDraftService.class);
            context.startService(intent);
        }
    }

    /**
     * Runs the task on the calling thread while holding the manager lock, so queue pushes and
     * polls wait until it finishes.
     */
    public synchronized void syncSaveDraft(SaveDraftTask draft) {
        if (draft != null) {
            draft.run();
        }
        notifyIfNeed();
    }

    /**
     * Get and remove the next SaveDraftTask, or null if the queue is empty.
     */
    public synchronized SaveDraftTask pollSaveDraftTask() {
        return mDraftQueue.poll();
    }

    /**
     * Call this method when an external task such as send a message starts.
     * syncSaveDraft maybe run during this period.
     */
    public synchronized void onExternalTaskStart() {
        mIsExternalTaskOngoing = true;
    }

    /**
     * Call this method when an external task such as send a message finish.
     * syncSaveDraft maybe run before this method called.
     */
    public synchronized void onExternalTaskDone() {
        mIsExternalTaskOngoing = false;
        notifyIfNeed();
    }

    /**
     * Signal that the current persist task is done.
     */
    public synchronized void persistDone() {
        mIsInternalTaskOngoing = false;
        notifyIfNeed();
    }

    /**
     * The listener is one-shot: it is cleared after being notified and must be registered again
     * for the next wait.
     */
    private synchronized void notifyIfNeed() {
        if (!isTaskOngoing() && mSaveDraftListener != null) {
            mSaveDraftListener.allTaskesFinished();
            mSaveDraftListener = null;
        }
    }

    /**
     * Hide the Singleton instance
     */
    private static class SaveDraftManagerHolder {
        static final MessagePersistManager INSTANCE = new MessagePersistManager();
    }
}
