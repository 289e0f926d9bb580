package com.sonyericsson.conversations.conversation.action;

import android.net.Uri;
import android.os.AsyncTask;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.conversation.ConversationManager;
import com.sonyericsson.conversations.messages.ImUserMessageSenderUtil;
import com.sonyericsson.conversations.messages.MessageSenderListener;
import com.sonyericsson.conversations.model.JoynMessage;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.contact.ImContactId;
import com.velnenor.jms.conversation.ImConversationApi;
import com.velnenor.jms.exception.ImServiceException;

import java.util.List;
import java.util.Set;

/**
 * An {@link AsyncTask} which starts a group conversation with the given subject and recipients, and
 * then sends a message to the conversation.
 */
public final class StartGroupChatWithMessageTask
        extends AsyncTask<Void, ImConversationId, Exception> {
    private static final boolean DEBUG = LogUtil.DEBUG_LOG;

    /**
     * The set of im contact ids which represents the group chat participants.
     */
    private final Set<ImContactId> mImContactIds;

    /**
     * The subject of the group chat.
     */
    private final String mGroupSubject;

    /**
     * Holds a reference to the conversation manager.
     */
    private final ConversationManager mConversationManager;

    /**
     * The im user message which we want to send to this new group conversation.
     */
    private final JoynMessage mJoynMessage;

    /**
     * The attachment file Uris which we want to send to this new group conversation.
     */
    private final List<Uri> mFileUriList;

    /**
     * The start group chat listener.
     */
    private final StartConversationTaskListener mStartGroupListener;

    /**
     * The message sender listener.
     */
    private final MessageSenderListener mMessageSenderListener;

    /**
     * Defaults to null.
     */
    private Conversation mConversation;

    /**
     * Creates a new instance of {@link StartGroupChatWithMessageTask}.
     *
     * @param imContactIds the im contact ids to start group chat with.
     * @param groupSubject the subject of the new group chat.
     * @param conversationManager the conversation manager.
     * @param joynMessage an im user message containing text message and other relevant info.
     * @param fileUriList the file Uris of the attachments to send.
     * @param startGroupListener the start group task listener.
     * @param messageSenderListener the message sender listener.
     */
    public StartGroupChatWithMessageTask(
            final Set<ImContactId> imContactIds, final String groupSubject,
            final ConversationManager conversationManager,
            final JoynMessage joynMessage, final List<Uri> fileUriList,
            final StartConversationTaskListener startGroupListener,
            final MessageSenderListener messageSenderListener) {

        super();
        mImContactIds = imContactIds;
        mGroupSubject = groupSubject;
        mConversationManager = conversationManager;
        mJoynMessage = joynMessage;
        mFileUriList = fileUriList;
        mStartGroupListener = startGroupListener;
        mMessageSenderListener = messageSenderListener;

        // Stays null until the group is created, which lets onPostExecute tell a start failure
        // from a send failure.
        mConversation = null;
    }

    @Override
    protected void onPreExecute() {
        mStartGroupListener.onPreConversationStart();
    }

    @Override
    protected Exception doInBackground(final Void... voids) {
        return startGroupChat();
    }

    @Override
    protected void onPostExecute(final Exception exception) {
        // A null conversation together with an error means the failure came before the group was
        // created, so it is a start failure. Otherwise the group exists and only the message send
        // failed.
        if (exception != null && mConversation == null) {
            mStartGroupListener.onStartConversationException(exception);
        } else if (exception != null) {
            mMessageSenderListener.onMessagesSendFailure(mConversation, exception);
        } else {
            mMessageSenderListener.onMessageSent(mConversation, mJoynMessage);
        }
    }

    @Override
    protected void onProgressUpdate(ImConversationId[] values) {
        ImConversationId imConversationId = values[0];
        mStartGroupListener.onStartConversationSuccessful(imConversationId);
    }

    private Exception startGroupChat() {
        try {
            final ImConversationApi imConversationApi =
                    ApiHolder.getApis().getImConversationApi();
            ImConversationId imConversationId = imConversationApi.startGroupConversation(
                    mImContactIds, mGroupSubject);
            if (DEBUG) {
                LogUtil.log("Group conversation '").add(imConversationId)
                        .add("' initialized with subject '").add(mGroupSubject).add("'")
                        .flushAsDebug();
            }

            // Publish progress so that onStartConversationSuccessful is called before the
            // first message is added to the database.

            publishProgress(imConversationId);

            // Create the conversation so that the sending message logic will
            // know where to send the message
            mConversation = mConversationManager
                    .reuseOrCreateConversation(imConversationId.asGroupId());

            // A failure here still ends in the send-failure path, since the conversation is
            // already set.
            ImUserMessageSenderUtil.sendImUserMessage(imConversationId, mJoynMessage, mFileUriList);

            // Null means the group was created and the message was handed off to be sent.
            return null;
        } catch (ImServiceException e) {
            return e;
        }
    }
}
