/*
 * Loads the conversation list through a LoaderManager and passes the results and the progress of
 * deletions to its listeners as named model events. initModel creates or takes over the
 * ConversationListFragmentLoader, whose background load merges SMS/MMS, IM and draft items or, in
 * search mode, joins several search cursors. The LoaderManager callbacks then fire the data loaded
 * or data reset events. Deleting conversations is reported through mDeleteConversationsListener,
 * and removing empty threads through an AsyncQueryHandler. initModel has to run first, because it
 * sets the loader, the loader manager and the context that the other methods use.
 */
package com.sonyericsson.conversations.model;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.conversation.ConversationItem;
import com.sonyericsson.conversations.conversation.ConversationItemApi;
import com.sonyericsson.conversations.conversation.ConversationItemFilter;
import com.sonyericsson.conversations.conversation.ConversationItemMergeAndSorter;
import com.sonyericsson.conversations.conversation.ConversationItemMerger;
import com.sonyericsson.conversations.conversation.DeleteConversationsTask;
import com.sonyericsson.conversations.util.SearchUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.util.SearchCursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The conversations of the conversation list, or the results of a search in them, loaded with
 * a Loader. Its listeners get the loaded cursor and the progress of deletions.
 */
public class ConversationListModel extends LoaderModel
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Fired with the loaded cursor as its argument.
     */
    public static final String MODEL_EVENT_DATA_LOADED = "ConversationListModel_data_loaded";

    public static final String MODEL_EVENT_DATA_RESET = "ConversationListModel_data_reset";

    public static final String MODEL_EVENT_PRE_DELETE = "ConversationListModel_pre_delete";

    public static final String MODEL_EVENT_POST_DELETE = "ConversationListModel_post_delete";

    public static final String MODEL_EVENT_CANCEL_DELETE = "ConversationListModel_cancel_delete";

    /**
     * Fired with the query token, the cookie and the number of deleted threads.
     */
    public static final String MODEL_EVENT_DELETE_OBSOLETE_THREADS_COMPLETE =
            "ConversationListModel_delete_obsolete_threads_complete";

    /**
     * The ID under which the loader is registered with the activity's LoaderManager; init, restart
     * and destroy all use it.
     */
    private static final int LOADER_ID = 1;

    private static final int DELETE_OBSOLETE_THREADS_TOKEN = 1002;

    /**
     * Which conversations the list holds: SMS/MMS threads, joyn chats, or both merged.
     */
    public enum LoaderType {
        XMS, JOYN, INTEGRATED
    }

    public Context mContext;

    public ConversationListFragmentLoader mLoader;

    public DeleteConversationsTask mDeleteTask;

    private LoaderType mLoaderType;

    private LoaderManager mLoaderManager;

    private AsyncQueryHandler mQueryHandler;

    /**
     * Forwards DeleteConversationsTask callbacks as model events. A failure is reported as a
     * post-delete with zero conversations, and a cancel without a result as a cancel with zero.
     */
    public final DeleteConversationsTask.DeleteConversationsListener mDeleteConversationsListener =
            new DeleteConversationsTask.DeleteConversationsListener() {
                @Override
                public void onPreConversationsDelete(int numConversations) {
                    onModelChange(MODEL_EVENT_PRE_DELETE, numConversations);
                }

                @Override
                public void onConversationsDeleted(
                        DeleteConversationsTask.DeleteConversationsResult result) {
                    onModelChange(MODEL_EVENT_POST_DELETE, result.mNumberOfDeletedConversations);
                }

                @Override
                public void onConversationsDeleteFailure(Exception exception) {
                    LogUtil.e("Deleting conversations failed", exception);
                    onModelChange(MODEL_EVENT_POST_DELETE, 0);
                }

                @Override
                public void onConversationsDeleteCancelled(
                        DeleteConversationsTask.DeleteConversationsResult result) {
                    onModelChange(MODEL_EVENT_CANCEL_DELETE,
                            result == null ? 0 : result.mNumberOfDeletedConversations);
                }
            };

    /**
     * Loads the conversations of the list, newest first, or in search mode the participant and
     * message matches of the search string. It loads again whenever the conversation items
     * change.
     */
    public static final class ConversationListFragmentLoader extends CursorLoader {

        public enum LoaderMode {
            NORMAL_MODE, SEARCH_MODE
        }

        public LoaderMode mLoaderMode = LoaderMode.NORMAL_MODE;

        String mSearchString;

        private final LoaderType mLoaderType;

        /**
         * Bound to the main looper, so onContentChanged, which a Loader expects on the main
         * thread, does not run on whatever thread reports the item change.
         */
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        private final ConversationItemApi.ContentChangedListener mItemsChangedListener =
                new ConversationItemApi.ContentChangedListener() {
                    @Override
                    public void onConversationItemChanged() {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onContentChanged();
                            }
                        });
                    }
                };

        ConversationListFragmentLoader(Context context, LoaderType loaderType) {
            super(context);
            mLoaderType = loaderType;
            // Stays registered for the loader's whole life and is removed only in onReset.
            ApiHolder.getApis().getConversationItemManager()
                    .addContentChangedListener(mItemsChangedListener);
        }

        @Override
        public Cursor loadInBackground() {
            if (mLoaderMode == LoaderMode.SEARCH_MODE) {
                return loadSearchResults(mSearchString);
            }
            ConversationItemApi itemManager = ApiHolder.getApis().getConversationItemManager();
            ConversationItemMergeAndSorter merge = new ConversationItemMergeAndSorter();
            ConversationItemMerger merger = new ConversationItemMerger();
            ConversationItemFilter keepAll = new ConversationItemFilter() {
                @Override
                public boolean shouldIgnoreConversationItem(ConversationItem item) {
                    return false;
                }
            };
            // Sources merged for each type: XMS takes the SMS/MMS and draft items, JOYN the IM and
            // draft items, and INTEGRATED all three. A source whose list is null is skipped.
            if (mLoaderType != LoaderType.JOYN && itemManager.getXmsItems() != null) {
                merge.addConversationsData(itemManager.getXmsItems(), keepAll);
            }
            if (mLoaderType != LoaderType.XMS && itemManager.getImItems() != null) {
                // IM and draft items go through the merger, while SMS/MMS items are added without
                // one.
                merge.addConversationsData(itemManager.getImItems(), merger, keepAll);
            }
            if (itemManager.getDraftItems() != null) {
                merge.addConversationsData(itemManager.getDraftItems(), merger, keepAll);
            }
            Collections.sort(merge.mConversationItems);
            Cursor cursor = merge.asCursor(itemManager.getXmsProjection());
            // Counting here, on the loader's background thread, means any work the cursor needs to
            // count its rows is done before the cursor is delivered.
            cursor.getCount();
            return cursor;
        }

        /**
         * Contacts whose name matches come first, then the messages that contain the string.
         */
        private Cursor loadSearchResults(String searchString) {
            Context context = getContext();
            List<Cursor> cursors = new ArrayList<Cursor>();
            // For INTEGRATED the cursors are joined in this order: participants, SMS/MMS messages,
            // IM messages. For JOYN only the IM search runs.
            if (mLoaderType != LoaderType.JOYN) {
                cursors.add(SearchUtil.getXmsParticipantCursor(context, searchString));
                cursors.add(SearchUtil.getXmsSearchCursor(context, searchString));
            }
            if (mLoaderType != LoaderType.XMS) {
                cursors.add(SearchUtil.getImSearchCursor(searchString));
            }
            SearchCursor cursor = new SearchCursor(cursors.toArray(new Cursor[cursors.size()]));
            cursor.getCount();
            return cursor;
        }

        @Override
        protected void onReset() {
            super.onReset();
            ApiHolder.getApis().getConversationItemManager()
                    .removeContentChangedListener(mItemsChangedListener);
        }
    }

    /**
     * Starts loading the conversations of the given type for the listener.
     */
    public final void initModel(ConversationsApp app, IModelChangeListener listener,
            LoaderType loaderType, Activity activity, boolean isForwardMode) {
        // mContext and mLoaderType must be set before initLoader, because initLoader may call
        // onCreateLoader right away, and onCreateLoader reads both.
        mContext = activity;
        mLoaderType = loaderType;
        addListener(listener);
        mLoaderManager = activity.getLoaderManager();
        // A loader kept from before the activity was recreated is taken over as it is.
        mLoader = (ConversationListFragmentLoader) mLoaderManager.initLoader(LOADER_ID, null, this);
    }

    /**
     * Stops loading and lets go of the listener.
     */
    public final void uninitModel(IModelChangeListener listener) {
        removeListener(listener);
        if (mLoaderManager != null) {
            // Destroying the loader resets it, and its onReset unregisters the item listener.
            mLoaderManager.destroyLoader(LOADER_ID);
        }
        mLoader = null;
    }

    /**
     * Drops the loaded data and loads it again from the start.
     */
    public final void restartLoadData() {
        // A new loader is created through onCreateLoader and replaces mLoader. It starts in normal
        // mode, so a search set by changeToSearchMode is dropped.
        mLoaderManager.restartLoader(LOADER_ID, null, this);
    }

    public final void forceLoad() {
        if (mLoader != null) {
            mLoader.forceLoad();
        }
    }

    /**
     * The next loads give the results of a search for the string.
     */
    public final void changeToSearchMode(String searchString) {
        // Only the loader's fields change; the search results arrive with the next load, for
        // example after forceLoad or an item change. Without a loader the call does nothing, and
        // the mode stays in search until restartLoadData creates a new loader.
        if (mLoader != null) {
            mLoader.mLoaderMode = ConversationListFragmentLoader.LoaderMode.SEARCH_MODE;
            mLoader.mSearchString = searchString;
        }
    }

    public final boolean isDeleteTaskRunning() {
        // A pending or running task counts as running; a finished task, or no task, does not.
        return mDeleteTask != null && mDeleteTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    /**
     * Deletes, in the background, the threads no message is left in.
     */
    public final void asyncDeleteObsoleteThreads() {
        // Created once and then reused. Since AsyncQueryHandler is a Handler, the first call must
        // come from a thread with a Looper, and mContext must already have been set by initModel.
        if (mQueryHandler == null) {
            mQueryHandler = new AsyncQueryHandler(mContext.getContentResolver()) {
                @Override
                protected void onDeleteComplete(int token, Object cookie, int result) {
                    onModelChange(MODEL_EVENT_DELETE_OBSOLETE_THREADS_COMPLETE, token, cookie,
                            result);
                }
            };
        }
        // The token comes back in onDeleteComplete and is passed on with the event; the cookie is
        // null.
        mQueryHandler.startDelete(DELETE_OBSOLETE_THREADS_TOKEN, null,
                Telephony.Threads.OBSOLETE_THREADS_URI, null, null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader gets the application context, because a loader can outlive the activity it
        // was created for.
        mLoader = new ConversationListFragmentLoader(mContext.getApplicationContext(), mLoaderType);
        return mLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        onModelChange(MODEL_EVENT_DATA_LOADED, data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        onModelChange(MODEL_EVENT_DATA_RESET);
    }
}
