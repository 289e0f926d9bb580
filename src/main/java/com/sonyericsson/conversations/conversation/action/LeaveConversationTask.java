package com.sonyericsson.conversations.conversation.action;

import android.os.AsyncTask;

import com.sonyericsson.conversations.ApiHolder;
import com.velnenor.jms.ImGroupConversationId;
import com.velnenor.jms.exception.ImServiceException;

/**
 * Leaves an im group conversation.
 */
public final class LeaveConversationTask
        extends AsyncTask<Void, Void, Exception> {

    /**
     * Listener for leave conversation action.
     */
    public interface LeaveConversationTaskListener {

        /**
         * Called when a user has successfully left a conversation.
         * @param imGroupConversationId the conversation id of the conversation left.
         */
        void onSuccessfulConversationLeave(ImGroupConversationId imGroupConversationId);

        /**
         * Called when a user hasn't managed to leave a conversation because of an exception.
         * @param imGroupConversationId the conversation id of the conversation
         * @param exception the exception that made us not to leave the conversation.
         */
        void onFailedConversationLeave(ImGroupConversationId imGroupConversationId,
                Exception exception);
    }

    private final ImGroupConversationId mImGroupConversationId;

    /**
     * The listener returning result of this async task.
     */
    public LeaveConversationTaskListener mListener;

    /**
     * Creates a new leave conversation task instance.
     * @param conversationId the conversation id to leave.
     */
    public LeaveConversationTask(final ImGroupConversationId conversationId) {
        mImGroupConversationId = conversationId;
    }

    @Override
    protected Exception doInBackground(final Void... params) {
        return leaveConversation();
    }

    @Override
    protected void onPostExecute(final Exception result) {
        // A null result means the leave call returned without throwing.
        if (result == null) {
            mListener.onSuccessfulConversationLeave(mImGroupConversationId);
        } else {
            mListener.onFailedConversationLeave(mImGroupConversationId, result);
        }
    }

    /**
     * Returns null on success or the caught ImServiceException, which is the contract
     * onPostExecute depends on.
     */
    private Exception leaveConversation() {
        Exception exception = null;
        try {
            ApiHolder.getApis().getImConversationApi().leaveConversation(
                    mImGroupConversationId);
        } catch (ImServiceException e) {
            exception = e;
        }
        return exception;
    }
}
