package com.velnenor.conversations.transaction;

import android.net.Uri;

/**
 * The state of a transaction and the uri of the message it worked on.
 */
public final class TransactionState {
    public enum State {
        SUCCESS,
        FAILED,
        INITIALIZED
    }

    /**
     * A new state is INITIALIZED and has no content uri.
     */
    private State mState = State.INITIALIZED;
    private Uri mContentUri;

    /**
     * The accessors are synchronized so that another thread sees the latest value.
     */
    public synchronized State getState() {
        return mState;
    }

    synchronized void setState(State state) {
        mState = state;
    }

    public synchronized Uri getContentUri() {
        return mContentUri;
    }

    synchronized void setContentUri(Uri uri) {
        mContentUri = uri;
    }
}
