package com.sonyericsson.conversations.conversation.action;

import android.os.AsyncTask;

import com.sonyericsson.conversations.ApiHolder;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.util.AsyncTaskResult;
import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.ImGroupConversationId;
import com.velnenor.jms.contact.ImContactId;
import com.velnenor.jms.conversation.ImConversationApi;
import com.velnenor.jms.exception.ImServiceException;

import java.util.Set;

/**
 * Starts a new im group conversation with the given contacts and subject.
 * This command is only used to start up the conversation, to send the first message to it use {@link
 * com.sonyericsson.conversations.messages.ImUserMessageSenderUtil}.
 */
public final class StartGroupConversationTask extends
        AsyncTask<Void, Void, AsyncTaskResult<ImConversationId>> {

    private static final boolean DEBUG = LogUtil.DEBUG_LOG;

    private final String mSubject;

    private final Set<ImContactId> mContactNumbers;

    private StartConversationTaskListener mListener;

    /**
     * Creates a new start group conversation task with the specified listener.
     *
     * @param contactNumbers the contact numbers to add
     * @param subject the name of the group conversation
     * @param listener the listener to be notified about the async tasks progress
     */
    public StartGroupConversationTask(final Set<ImContactId> contactNumbers, final String subject,
            final StartConversationTaskListener listener) {

        mContactNumbers = contactNumbers;
        mSubject = subject;
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        mListener.onPreConversationStart();
    }

    @Override
    protected AsyncTaskResult<ImConversationId> doInBackground(final Void... params) {
        return startGroupConversation();
    }

    @Override
    protected void onPostExecute(final AsyncTaskResult<ImConversationId> result) {
        // The result holds either an id or an exception, and a set exception always takes
        // priority.
        Exception exception = result.mException;
        if (exception != null) {
            mListener.onStartConversationException(exception);
        } else {
            mListener.onStartConversationSuccessful(result.mResult);
        }
    }

    /**
     * Returns the new group id wrapped in a result, or the ImServiceException. No message is sent
     * from here.
     */
    private AsyncTaskResult<ImConversationId> startGroupConversation() {
        try {
            ImConversationApi imConversationApi = ApiHolder.getApis()
                    .getImConversationApi();
            ImGroupConversationId groupConversationId = imConversationApi
                    .startGroupConversation(mContactNumbers, mSubject);
            if (DEBUG) {
                LogUtil.log("Group conversation '").add(groupConversationId)
                .add("' initialized with subject '").add(mSubject).add("'")
                .flushAsDebug();
            }

            return new AsyncTaskResult<>(groupConversationId);
        } catch (ImServiceException e) {
            return new AsyncTaskResult<>(e);
        }
    }

}
