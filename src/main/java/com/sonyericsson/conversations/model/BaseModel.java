package com.sonyericsson.conversations.model;

import android.os.Looper;

import java.util.HashSet;

/**
 * Extend this to create a class that holds data. The subclass can register as many
 * IModelChangeListener with addListener and removeListener as it wants. The listener
 * will be notified once {@link BaseModel#onModelChange(String, Object[])} is called.
 */
public class BaseModel {

    /**
     * Listener will be notified on the UI thread when the model changes
     * with {@link IModelChangeListener#onModelChange}
     */
    public interface IModelChangeListener {

        /**
         * This callback will be called when model data (which also may be some child data) has
         * changed.
         * @param msg the message describing what changes has occurred
         * @param extra extra data telling more about this change
         */
        public void onModelChange(String msg, Object... extra);
    }

    /**
     * Created lazily on the first add, so notify and remove must allow null. Being a set, it
     * ignores duplicate adds, and listener order is not fixed.
     */
    private HashSet<IModelChangeListener> mListenerList = null;

    /**
     * Adds a listener
     * @param listener to add
     */
    public final void addListener(IModelChangeListener listener) {
        // The thread check runs before the null check, so a null listener passed off the UI thread
        // still throws.
        checkRunningThread();

        if (listener == null) {
            return;
        }

        if (mListenerList == null) {
            mListenerList = new HashSet<IModelChangeListener>();
        }
        mListenerList.add(listener);
    }

    /**
     * Removes a listener
     * @param listener to remove
     */
    public final void removeListener(IModelChangeListener listener) {
        checkRunningThread();

        // Removing before any add does nothing.
        if (mListenerList == null) {
            return;
        }
        mListenerList.remove(listener);
    }

    /**
     * Notifies all the listeners. Needs to be called on the UI thread
     */
    final void onModelChange(final String msg, final Object... extra) {
        // Listeners are called synchronously in set order; a listener that adds or removes
        // listeners while being called would change the set during iteration and fail.
        checkRunningThread();
        if (mListenerList == null) {
            return;
        }
        for (IModelChangeListener listener : mListenerList) {
            listener.onModelChange(msg, extra);
        }
    }

    /**
     * Every listener operation must run on the main looper thread; otherwise this throws
     * IllegalStateException.
     */
    private static void checkRunningThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Current thread is not UI thread.");
        }
    }

}
