package com.sonyericsson.conversations.messages;

import android.net.Uri;

import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.model.JoynMessage;
import com.sonyericsson.conversations.model.Message;
import com.velnenor.conversations.util.AsyncTaskResult;

import java.util.List;

/**
 * AsyncTask for sending IM messages.
 */
public final class JoynMessageSenderTask
        extends
        AbstractMessageSenderTask {

    private final JoynMessage mJoynMessage;

    private final List<Uri> mFileUriList;

    /**
     * Creates a new instance of JoynMessageSenderTask.
     *
     * @param conversation The Conversation you are in
     * @param joynMessage The Joyn specific message body to be sent
     * @param sendMessageListener The listener that will be notified during execution
     * @param draftUris the drafts that will be sent
     */
    private JoynMessageSenderTask(final Conversation conversation, final JoynMessage joynMessage,
            final MessageSenderListener sendMessageListener, final List<Uri> draftUris) {
        // IM sends never delete an old draft thread, so deleteDraft in doInBackground does nothing
        // here.
        super(conversation, sendMessageListener, null);
        mJoynMessage = joynMessage;
        mFileUriList = draftUris;
    }

    /**
     * Creates a new instance of JoynMessageSenderTask.
     *
     * @param conversation The Conversation you are in
     * @param joynMessage The Joyn specific message body to be sent
     * @param sendMessageListener The listener that will be notified during execution
     * @param draftUris the drafts that will be sent
     * @return An instance of an AsyncTask that has not been started
     */
    public static JoynMessageSenderTask newJoynMessageSenderTask(
            final Conversation conversation, final JoynMessage joynMessage,
            final MessageSenderListener sendMessageListener, final List<Uri> draftUris) {
        // The task is returned unstarted, and the caller must execute it.
        return new JoynMessageSenderTask(conversation, joynMessage, sendMessageListener, draftUris);
    }

    @Override
    protected AsyncTaskResult<Message> doInBackground(final Void... params) {
        try {
            ImUserMessageSenderUtil.sendImUserMessage(mConversation.getId()
                    .getImConversationId(), mJoynMessage, mFileUriList);

            // The result is the message that was passed in, even though sendImUserMessage may have
            // deleted its stored copy.
            return new AsyncTaskResult<Message>(mJoynMessage);
        } catch (Exception e) {
            return new AsyncTaskResult<Message>(e);
        } finally {
            deleteDraft();
        }
    }
}
