package com.sonyericsson.conversations.messages;

import android.content.Context;

import com.google.android.mms.MmsException;
import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.messages.util.XmsMessageSenderUtil;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.model.MmsMessage;
import com.velnenor.conversations.util.AsyncTaskResult;

/**
 * AsynTask for sending MMS messages.
 */
public final class MmsSendMessageTask
        extends
        AbstractMessageSenderTask {

    private final MmsMessage mMmsMessage;

    /**
     * Context required for sending. Be aware of leaking Activities, see
     * {@link #newMmsSenderTask(Conversation, MmsMessage, MessageSenderListener, Context, ConversationId)}
     */
    private final Context mContext;

    /**
     * Creation goes through the static factories, so the old draft id is always set explicitly,
     * and it may be null.
     */
    private MmsSendMessageTask(final Conversation conversation,
            final MmsMessage mmsMessage, final MessageSenderListener sendMessageListener,
            final Context context, final ConversationId oldDraftThreadConversationId) {
        super(conversation, sendMessageListener, oldDraftThreadConversationId);
        mMmsMessage = mmsMessage;
        mContext = context;
    }

    /**
     * Creates a new instance of MmsSendMessageTask.
     *
     * @param conversation The Conversation context that we are in.
     * @param mmsMessage The MmsMessage to be sent
     * @param sendMessageListener The listener that will be notified during execution
     * @param context A boundary Context, be aware of possible activity leaks.
     *
     * @return An instance of an AsyncTask that has not been started
     */
    public static MmsSendMessageTask newMmsSenderTask(final Conversation conversation,
            final MmsMessage mmsMessage,
            final MessageSenderListener sendMessageListener,
            final Context context) {

        // With no old draft id, no draft is deleted after the send.
        return newMmsSenderTask(conversation, mmsMessage, sendMessageListener, context, null);
    }

    /**
     * Creates a new instance of MmsSendMessageTask.
     *
     * @param conversation The Conversation context that we are in.
     * @param mmsMessage The MmsMessage to be sent
     * @param sendMessageListener The listener that will be notified during execution
     * @param context A boundary Context, be aware of possible activity leaks.
     * @param oldDraftThreadConversationId The draft to delete once the message has been sent,
     *            may be {@code null}
     *
     * @return An instance of an AsyncTask that has not been started
     */
    public static MmsSendMessageTask newMmsSenderTask(final Conversation conversation,
            final MmsMessage mmsMessage,
            final MessageSenderListener sendMessageListener,
            final Context context, final ConversationId oldDraftThreadConversationId) {

        return new MmsSendMessageTask(conversation, mmsMessage, sendMessageListener, context,
                oldDraftThreadConversationId);
    }

    @Override
    protected AsyncTaskResult<Message> doInBackground(final Void... params) {
        try {
            // The returned message is the one the send utility gives back, which is the one
            // reported to the listener on success.
            final MmsMessage mmsMessage = XmsMessageSenderUtil.sendRegularMessage(mContext,
                    mConversation, mMmsMessage);
            return new AsyncTaskResult<Message>(mmsMessage);
        } catch (MmsException e) {
            return new AsyncTaskResult<Message>(e);
        } finally {
            // The draft is deleted even when sending threw, so a failed send does not bring the
            // old draft back.
            deleteDraft();
        }
    }
}
