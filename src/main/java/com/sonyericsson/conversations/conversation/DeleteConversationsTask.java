/*
 * Deletes everything stored for a list of conversation ids on a background thread and reports the
 * outcome to a listener. onPreExecute passes the count to the listener on the main thread.
 * doInBackground goes through each id, removing its notifications and wallpaper and sorting it by
 * type into SMS/MMS threads or IM conversations. It then deletes messages in that order, deletes
 * drafts, and evicts the ids from the ConversationManager cache. onPostExecute and onCancelled
 * hand the wrapped result, or the ImServiceException, back to the listener.
 */
package com.sonyericsson.conversations.conversation;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.provider.Telephony;

import com.android.mms.MmsConfig;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.draft.DraftsApi;
import com.sonyericsson.conversations.ui.persist.ConversationWallpaperManager;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.util.AsyncTaskResult;
import com.velnenor.jms.ImApiHolder;
import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.ImGroupConversationId;
import com.velnenor.jms.ImOne2OneConversationId;
import com.velnenor.jms.exception.ImServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * An AsyncTask that deletes all messages in the given conversations.
 */
public final class DeleteConversationsTask extends AsyncTask<Void, Void, AsyncTaskResult<DeleteConversationsTask.DeleteConversationsResult>> {

    private final Context mContext;

    /**
     * The caller's list is kept as given and is read on both the main and the background thread,
     * so it must not change while the task runs.
     */
    private final List<ConversationId> mDeleteAllInConversationIds;

    private final DeleteConversationsListener mDeleteConversationsListener;

    private final ConversationManager mConversationManager;

    /**
     * Constructor.
     *  @param context Context
     * @param deleteAllInConversationIds List of conversation ids to delete
     * @param deleteConversationsListener Listener to notify of error or completion
     */
    public DeleteConversationsTask(Context context, List<ConversationId> deleteAllInConversationIds,
            DeleteConversationsListener deleteConversationsListener) {
        mContext = context;
        mDeleteAllInConversationIds = deleteAllInConversationIds;
        mDeleteConversationsListener = deleteConversationsListener;
        mConversationManager = ApiHolder.getApis().getConversationManager();
    }

    @Override
    protected void onPreExecute() {
        mDeleteConversationsListener.onPreConversationsDelete(mDeleteAllInConversationIds.size());
    }

    @Override
    protected AsyncTaskResult<DeleteConversationsResult> doInBackground(Void... params) {
        DeleteConversationsResult result = new DeleteConversationsResult();
        try {
            // An empty list skips all deletion but still produces a result with a count of 0 and
            // an empty set.
            if (!mDeleteAllInConversationIds.isEmpty()) {
                List<ImConversationId> imConvsToDelete = new ArrayList<>();
                List<ConversationId> xmsConvsToDelete = new ArrayList<>();
                for (ConversationId convId : mDeleteAllInConversationIds) {
                    ImConversationId imConvId = convId.getImConversationId();
                    switch (convId.getType()) {
                        // A one-to-one conversation may have an IM part, an SMS/MMS thread, or
                        // both; each part is queued only when it is present.
                        case XMS_AND_JOYN_ONE2ONE_CONVERSATION:
                            if (imConvId != null) {
                                imConvsToDelete.add(imConvId);
                            }
                            if (convId.getThreadId() != -1L) {
                                xmsConvsToDelete.add(convId);
                            }
                            break;
                        case JOYN_GROUP_CONVERSATION:
                            // Group ids are queued without a null check;
                            // deleteAllMessagesInImConversations later calls isGroupId on each of
                            // them.
                            imConvsToDelete.add(imConvId);
                            break;
                        case XMS_CONVERSATION:
                            xmsConvsToDelete.add(convId);
                            break;
                        default:
                            break;
                    }

                    // Notification removal and wallpaper deletion run for every id of every type,
                    // including types the switch skips, before any messages are deleted.
                    ApiHolder.getApis().getNotificationManagerProxy()
                            .removeNotificationsForConversation(convId.getKey());

                    ConversationWallpaperManager wallpaperManager = ConversationWallpaperManager.getInstance();
                    if (ConversationWallpaperManager.isWallpaperSupportedFor(convId.getType())) {
                        try {
                            wallpaperManager.deleteWallpaper(mContext.getApplicationContext(), convId);
                        } catch (IOException e) {
                            if (MmsConfig.DEBUG) {
                                LogUtil.e("Failed to delete wallpaper for conversation " + convId.getThreadId());
                            }
                        }
                    }
                }

                // SMS/MMS threads are deleted first. If IM deletion then throws
                // ImServiceException, those threads are already gone, drafts are not deleted, the
                // cache is not updated, and the exception is returned instead of a result.
                deleteAllMessagesInXmsConversations(xmsConvsToDelete);
                deleteAllMessagesInImConversations(imConvsToDelete);
                deleteDraftMessages(mDeleteAllInConversationIds);
            }
        } catch (ImServiceException e) {
            return new AsyncTaskResult<DeleteConversationsResult>(e);
        }

        // The set removes duplicates, but the count is the list size, so an id listed twice adds
        // one set entry and two to the count.
        result.mDeletedConversations.addAll(mDeleteAllInConversationIds);
        result.mNumberOfDeletedConversations = mDeleteAllInConversationIds.size();

        mConversationManager.removeConversationFromCache(mDeleteAllInConversationIds);

        return new AsyncTaskResult<DeleteConversationsResult>(result);
    }

    private static void deleteDraftMessages(List<ConversationId> conversationsIdsToDelete) {
        DraftsApi draftsApi = ApiHolder.getApis().getDraftsManager();
        for (ConversationId conversationIdToDelete : conversationsIdsToDelete) {
            draftsApi.deleteDrafts(conversationIdToDelete);
        }
    }

    /**
     * Builds the where clause in batches of up to 10000 thread ids. For example, 25000 ids give
     * three rounds of 10000, 10000 and 5000, and ids 5 and 9 give the clause thread_id in (5,9)
     * once the trailing comma is stripped.
     */
    private int deleteAllMessagesInXmsConversations(List<ConversationId> xmsIds) {
        final int MAX_THREADS_TO_DELETE_PER_BATCH = 10000;
        ContentResolver contentResolver = mContext.getContentResolver();
        for (Iterator<ConversationId> iterator = xmsIds.iterator(); iterator.hasNext();) {
            StringBuilder where = new StringBuilder("thread_id in (");

            for (int i = 0; i < MAX_THREADS_TO_DELETE_PER_BATCH && iterator.hasNext(); ++i) {
                where.append(iterator.next().getThreadId());
                where.append(",");
            }
            where.deleteCharAt(where.lastIndexOf(","));
            where.append(")");

            contentResolver.delete(Telephony.Sms.CONTENT_URI, where.toString(), null);
            contentResolver.delete(Telephony.Mms.CONTENT_URI, where.toString(), null);
            // Obsolete threads are cleaned up after each batch, once the SMS and MMS rows of that
            // batch are gone.
            contentResolver.delete(Telephony.Threads.OBSOLETE_THREADS_URI, null, null);
        }
        // The return value is always 0, and the caller ignores it.
        return 0;
    }

    /**
     * Group and one-to-one ids need different overloads of deleteConversation. The first exception
     * ends the loop, leaving later ids undeleted.
     */
    private static int deleteAllMessagesInImConversations(List<ImConversationId> imIds) throws ImServiceException {
        for (ImConversationId imConvId : imIds) {
            if (imConvId.isGroupId()) {
                ImGroupConversationId imGroupConvId = imConvId.asGroupId();
                ImApiHolder.getApis().getImConversationApi().deleteConversation(imGroupConvId);
            } else {
                ImOne2OneConversationId imOne2OneConvId = imConvId.asOne2OneId();
                ImApiHolder.getApis().getImConversationApi().deleteConversation(imOne2OneConvId);
            }
        }
        return imIds.size();
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<DeleteConversationsResult> result) {
        // AsyncTaskResult carries either an exception or a result, and exactly one listener
        // callback is made for it.
        if (result.mException != null) {
            mDeleteConversationsListener.onConversationsDeleteFailure(result.mException);
        } else {
            mDeleteConversationsListener.onConversationsDeleted(result.mResult);
        }
    }

    @Override
    protected void onCancelled(AsyncTaskResult<DeleteConversationsResult> asyncTaskResult) {
        // asyncTaskResult may be null when the task is cancelled, in which case the listener
        // receives null.
        mDeleteConversationsListener.onConversationsDeleteCancelled(
                asyncTaskResult != null ? asyncTaskResult.mResult : null);
    }

    public interface DeleteConversationsListener {

        /**
         * Called on main thread before conversations get deleted.
         *
         * @param numConversations number of conversations to delete
         */
        void onPreConversationsDelete(int numConversations);

        /**
         * Called on main thread just after successful deletion of conversations.
         *  @param result contains the number of deleted conversations and which of the
         * conversations that got deleted.
         */
        void onConversationsDeleted(DeleteConversationsResult result);

        /**
         * Called when deleting a conversation fails.
         * @param exception Exception thrown
         */
        void onConversationsDeleteFailure(Exception exception);

        /**
         * Gets called when the task was cancelled.
         *  @param result the result of the cancelled task.
         */
        void onConversationsDeleteCancelled(DeleteConversationsResult result);
    }

    /** Contains a list of conversations deleted and the number of conversations deleted */
    public static final class DeleteConversationsResult {

        /** number of deleted conversations */
        public int mNumberOfDeletedConversations;

        /** list of deleted conversations */
        Collection<ConversationId> mDeletedConversations = new HashSet<ConversationId>();
    }
}
