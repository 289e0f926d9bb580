package com.sonyericsson.conversations.messages;

import android.os.AsyncTask;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.model.Participant;
import com.velnenor.conversations.util.AsyncTaskResult;

/**
 * Abstract class for AsyncTask used to send different types of messages. Handles listeners
 * notifications to MessageSenderListener used when operations are performed asynchronously in
 * background
 */
abstract class AbstractMessageSenderTask extends AsyncTask<Void, Void, AsyncTaskResult<Message>> {

    /**
     * Package-visible so subclasses can send within this conversation in doInBackground.
     */
    final Conversation mConversation;

    private final MessageSenderListener mSendMessageListener;

    /**
     * May be null, in which case deleteDraft does nothing.
     */
    private final ConversationId mOldDraftThreadConversationId;

    /**
     * Creates a new instance of AbstractMessageSenderTask
     *
     * @param conversation The conversation you are in
     * @param sendMessageListener The listener that will be notified during execution
     * @param oldDraftThreadConverstationId The draft already created if applicable, this is to be
     *            deleted once a message has been sent
     */
    AbstractMessageSenderTask(final Conversation conversation,
            final MessageSenderListener sendMessageListener,
            final ConversationId oldDraftThreadConverstationId) {

        super();

        mConversation = conversation;
        mOldDraftThreadConversationId = oldDraftThreadConverstationId;
        mSendMessageListener = sendMessageListener;
    }

    @Override
    protected void onPreExecute() {
        if (mSendMessageListener != null) {
            mSendMessageListener.preMessageSend(mConversation);
        }
        // Participants stay flagged as input numbers for the whole send and are reset in
        // onPostExecute.
        for (Participant participant : mConversation.getParticipants()) {
            participant.setIsInputNumber(true);
        }

        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(final AsyncTaskResult<Message> result) {
        // The flag is reset before the listener runs, so the listener sees participants in their
        // normal state.
        for (Participant participant : mConversation.getParticipants()) {
            participant.setIsInputNumber(false);
        }
        // As in onPreExecute, the listener is null-checked here, so a null listener is not
        // notified.
        if (mSendMessageListener != null && result.mException == null) {
            mSendMessageListener.onMessageSent(mConversation, result.mResult);
        } else if (mSendMessageListener != null) {
            mSendMessageListener.onMessagesSendFailure(mConversation, result.mException);
        }

        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled(final AsyncTaskResult<Message> result) {
        // On cancel no listener is notified and the participant flags set in onPreExecute stay
        // true.
        super.onCancelled(result);
    }

    /**
     * Deletes the old draft of the MMS and SMS thread, if one exists.
     */
    protected final void deleteDraft() {
        // Subclasses call this from a finally block, so the old draft is removed whether the send
        // succeeded or failed.
        if (mOldDraftThreadConversationId != null) {
            ApiHolder.getApis().getDraftsManager().deleteDraft(mOldDraftThreadConversationId);
        }
    }

}
