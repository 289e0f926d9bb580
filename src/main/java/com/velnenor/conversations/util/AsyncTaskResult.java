package com.velnenor.conversations.util;

/**
 * What an AsyncTask hands from doInBackground to onPostExecute: either its result or the
 * exception that stopped it (then the result is null).
 *
 * @param <T> the type of the result
 */
public final class AsyncTaskResult<T> {

    /**
     * Null when the task failed.
     */
    public final T mResult;

    /**
     * Null when the task succeeded.
     */
    public final Exception mException;

    public AsyncTaskResult(T result) {
        mResult = result;
        mException = null;
    }

    public AsyncTaskResult(Exception exception) {
        mResult = null;
        mException = exception;
    }
}
