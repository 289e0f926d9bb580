package com.sonyericsson.conversations.messages;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Telephony;
import android.text.TextUtils;

import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.model.MessageUtil;
import com.sonyericsson.conversations.model.ModelCache;
import com.sonyericsson.conversations.ui.util.ConversationsDeleteController;
import com.velnenor.conversations.util.AsyncTaskResult;
import com.velnenor.jms.exception.ImServiceException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * AsyncTask to delete messages.
 */
public final class DeleteMessagesTask extends AsyncTask<Void, Void, AsyncTaskResult<Boolean>> {

    /**
     * Delete task executor.
     * Single thread is ok.
     */
    public static final ExecutorService DELETE_TASK_EXECUTOR = Executors.newSingleThreadExecutor();

    private final ConversationId mConversationId;

    /**
     * These keys are either content uris or keys that MessageUtil.getTypeFromKey maps to SMS, MMS
     * or IM.
     */
    private final List<String> mMessageKeys;

    private final Context mContext;

    private final DeleteMessagesListener mDeleteMessagesListener;

    /**
     * Interface that listen on deletion.
     */
    public interface DeleteMessagesListener {
        /**
         * Callback when the deletion is in progress.
         */
        void preMessagesDelete();

        /**
         * Callback when messages was successfully deleted.
         *
         * @param numberOfMessagesDeleted the number of messages that was deleted
         * @param isLastXmsDeleted if true, the last XMS was deleted
         */
        void onMessagesDeleted(int numberOfMessagesDeleted, boolean isLastXmsDeleted);

        /**
         * Callback when there was an error deleting the messages.
         * @param e the exception that describes the failure
         */
        void onMessagesDeleteFailure(Exception e);

        /**
         * Callback when the deletion was cancelled.
         */
        void onMessagesDeleteCancelled();
    }

    /**
     * Creates a new instance of DeleteMessagesTask.
     *
     * @param context the context
     * @param conversationId the id identifying the conversation to delete messages from
     * @param messageKeys the delete keys used to get the messages
     * @param deleteMessagesListener the listener to be notified in deletion events
     */
    public DeleteMessagesTask(final Context context,
            final ConversationId conversationId,
            final List<String> messageKeys,
            final DeleteMessagesListener deleteMessagesListener) {
        super();
        mContext = context;
        mConversationId = conversationId;
        mMessageKeys = messageKeys;
        mDeleteMessagesListener = deleteMessagesListener;
    }

    @Override
    protected final void onPreExecute() {
        mDeleteMessagesListener.preMessagesDelete();
    }

    @Override
    protected final AsyncTaskResult<Boolean> doInBackground(final Void... params) {
        try {
            ConversationsDeleteController.RemovedMessagesInformation removedMessageInfo =
                    deleteMessages();
            // The flag is true only when this deletion removed at least one SMS or MMS and the
            // thread has no SMS or MMS left afterwards.
            boolean isLastMessageXms = MessageUtil.getNumberOfXmsMessages(mContext,
                    mConversationId.getThreadId()) == 0
                    && removedMessageInfo.numberOfXmsRemoved > 0;
            return new AsyncTaskResult<Boolean>(isLastMessageXms);
        } catch (ImServiceException e) {
            return new AsyncTaskResult<Boolean>(e);
        }
    }

    /**
     * Deletes the SMS, MMS and IM messages identified by the message keys and removes them
     * from the message cache.
     *
     * @return the number of removed messages per type
     * @throws ImServiceException if an IM message could not be deleted
     */
    private ConversationsDeleteController.RemovedMessagesInformation deleteMessages()
            throws ImServiceException {
        // A null or empty key list deletes nothing and reports zero for every type.
        if (mMessageKeys == null || mMessageKeys.isEmpty()) {
            return new ConversationsDeleteController.RemovedMessagesInformation(0, 0, 0);
        }
        ContentResolver contentResolver = mContext.getApplicationContext().getContentResolver();
        int smsRemoved;
        int mmsRemoved;
        int imRemoved;
        // Thread id 0 means there is no thread, so each key is treated as a uri and every removed
        // row is counted as SMS.
        if (mConversationId.getThreadId() == 0L) {
            // Without a thread the keys are deleted directly as uris
            smsRemoved = 0;
            for (String key : mMessageKeys) {
                smsRemoved += contentResolver.delete(Uri.parse(key), null, null);
            }
            mmsRemoved = 0;
            imRemoved = 0;
        } else {
            ArrayList<Long> smsIds = new ArrayList<Long>(mMessageKeys.size());
            ArrayList<Long> mmsIds = new ArrayList<Long>();
            // A set, so a duplicate IM key is deleted and counted only once.
            Set<String> imKeys = new HashSet<String>();
            for (String key : mMessageKeys) {
                // Type 0 is SMS, 1 is MMS and 2 is IM; keys of any other type are ignored and not
                // deleted.
                switch (MessageUtil.getTypeFromKey(key)) {
                    case 0:
                        smsIds.add(ContentUris.parseId(Uri.parse(key)));
                        break;
                    case 1:
                        mmsIds.add(ContentUris.parseId(Uri.parse(key)));
                        break;
                    case 2:
                        imKeys.add(key);
                        break;
                    default:
                        break;
                }
            }
            String smsCondition = ConversationsDeleteController.formatDeleteCondition(smsIds);
            String mmsCondition = ConversationsDeleteController.formatDeleteCondition(mmsIds);
            String threadCondition = String.valueOf(mConversationId.getThreadId());
            // The value of String.valueOf is never empty, so the thread_id restriction is always
            // appended.
            if (!TextUtils.isEmpty(threadCondition)) {
                threadCondition = " AND thread_id=" + threadCondition;
            }
            // An empty condition means there were no ids of that type, so the delete is skipped
            // rather than run without an id filter.
            if (!TextUtils.isEmpty(smsCondition)) {
                String threadId = String.valueOf(mConversationId.getThreadId());
                smsRemoved = contentResolver.delete(Telephony.Sms.CONTENT_URI.buildUpon()
                        .appendPath("conversations").appendPath(threadId).build(),
                        smsCondition + threadCondition, null);
            } else {
                smsRemoved = 0;
            }
            if (!TextUtils.isEmpty(mmsCondition)) {
                mmsRemoved = contentResolver.delete(Telephony.Mms.CONTENT_URI,
                        mmsCondition + threadCondition, null);
            } else {
                mmsRemoved = 0;
            }
            imRemoved = 0;
            for (String key : imKeys) {
                MessageUtil.delete(mConversationId, key);
                // Every IM key is counted as removed once MessageUtil.delete returns without
                // throwing.
                imRemoved++;
            }
            // Retry the remaining MMS by matching on the message id column instead
            if (mMessageKeys.size() > imRemoved + mmsRemoved + smsRemoved
                    && !TextUtils.isEmpty(mmsCondition)) {
                mmsRemoved += contentResolver.delete(Telephony.Mms.CONTENT_URI,
                        (mmsCondition + threadCondition).replace("_id =", "m_id ="), null);
            }
        }
        // Cache entries are removed for every key, including ignored types and keys whose delete
        // matched no row.
        for (String key : mMessageKeys) {
            ModelCache.getInstance().mMessageLruCache.remove(
                    new ModelCache.MessageCacheKey(key, mConversationId.getThreadId()));
        }
        return new ConversationsDeleteController.RemovedMessagesInformation(smsRemoved,
                mmsRemoved, imRemoved);
    }

    @Override
    protected final void onPostExecute(final AsyncTaskResult<Boolean> result) {
        if (result.mException != null) {
            mDeleteMessagesListener.onMessagesDeleteFailure(result.mException);
        } else {
            // The reported count is the number of keys requested, not the number of rows actually
            // removed.
            mDeleteMessagesListener.onMessagesDeleted(
                    mMessageKeys == null ? 0 : mMessageKeys.size(), result.mResult);
        }
    }

    @Override
    protected final void onCancelled(final AsyncTaskResult<Boolean> result) {
        mDeleteMessagesListener.onMessagesDeleteCancelled();
    }
}
