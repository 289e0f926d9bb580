package com.sonyericsson.conversations.messages;

import android.content.Context;

import com.google.android.mms.MmsException;
import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.messages.util.XmsMessageSenderUtil;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.model.SmsMessage;
import com.velnenor.conversations.util.AsyncTaskResult;

/**
 * AsyncTask for sending SMS messages.
 */
public final class SmsMessageSenderTask
        extends
        AbstractMessageSenderTask {

    private final SmsMessage mSmsMessage;

    /**
     * Context required for sending. Be aware of leaking Activities, see
     * {@link #newSmsSenderTask(Conversation, SmsMessage, MessageSenderListener, Context, ConversationId)}
     * newSmsSenderTask
     */
    private final Context mContext;

    /**
     * The constructor stores the context for the lifetime of the task, so an Activity context
     * stays reachable until the task finishes.
     */
    private SmsMessageSenderTask(final Conversation conversation,
            final SmsMessage smsMessage, final MessageSenderListener sendMessageListener,
            final Context boundaryContext, final ConversationId oldDraftThreadConversationId) {
        super(conversation, sendMessageListener, oldDraftThreadConversationId);

        mContext = boundaryContext;
        mSmsMessage = smsMessage;
    }

    /**
     * Creates a new instance of SmsMessageSenderTask.
     *
     * @param conversation The Conversation context that we are in.
     * @param smsMessage The SmsMessage to be sent
     * @param sendMessageListener The listener that will be notified during execution
     * @param context A boundary Context, be aware of possible activity leaks.
     *
     * @return An instance of an AsyncTask that has not been started
     */
    public static SmsMessageSenderTask newSmsSenderTask(final Conversation conversation,
            final SmsMessage smsMessage,
            final MessageSenderListener sendMessageListener,
            final Context context) {

        // With no old draft id, no draft is deleted after the send.
        return newSmsSenderTask(conversation, smsMessage, sendMessageListener, context, null);
    }

    /**
     * Creates a new instance of SmsMessageSenderTask.
     *
     * @param conversation The Conversation context that we are in.
     * @param smsMessage The SmsMessage to be sent
     * @param sendMessageListener The listener that will be notified during execution
     * @param context A boundary Context, be aware of possible activity leaks.
     * @param oldDraftThreadConversationId The draft to delete once the message has been sent,
     *            may be {@code null}
     *
     * @return An instance of an AsyncTask that has not been started
     */
    public static SmsMessageSenderTask newSmsSenderTask(final Conversation conversation,
            final SmsMessage smsMessage,
            final MessageSenderListener sendMessageListener,
            final Context context, final ConversationId oldDraftThreadConversationId) {

        return new SmsMessageSenderTask(conversation, smsMessage, sendMessageListener,
                context, oldDraftThreadConversationId);
    }

    @Override
    protected AsyncTaskResult<Message> doInBackground(final Void... params) {
        try {
            // The result is typed as SmsMessage even though the variable is named mmsMessage; the
            // utility returns the sent SMS.
            final SmsMessage mmsMessage = XmsMessageSenderUtil.sendRegularMessage(mContext,
                    mConversation, mSmsMessage);
            return new AsyncTaskResult<Message>(
                    mmsMessage);
        } catch (MmsException e) {
            return new AsyncTaskResult<Message>(e);
        } finally {
            // The draft is deleted whether or not the send succeeded.
            deleteDraft();
        }
    }
}
