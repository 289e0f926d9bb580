/*
 * Loads the messages of one conversation for a LoaderManager and reports each result to the
 * model's listeners. onCreateLoader builds a MessageListFragmentLoader on the sms/mms thread URI
 * and, when RCSe is configured, attaches observers. loadInBackground queries sms/mms through the
 * CursorLoader and joyn messages through the IM storage API, then merges both into one
 * SortedMergeCursor. onLoadFinished sets a 350 ms update throttle, adopts the cached conversation
 * if its thread id changed, empties the message cache and fires the data-loaded event. The model
 * and its loader each hold a conversation reference, and setConversation and onCreateLoader keep
 * the two in step.
 */
package com.sonyericsson.conversations.model;

import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.OperationCanceledException;
import android.provider.Telephony;

import com.android.mms.MmsConfig;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.conversation.ConversationManager;
import com.sonyericsson.conversations.messages.MessageAndChatCursorComparator;
import com.sonyericsson.conversations.ui.UiConfig;
import com.sonyericsson.provider.MessageProjection;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.util.SortedMergeCursor;
import com.velnenor.jms.exception.ImPersistentStorageException;
import com.velnenor.jms.exception.ImServiceException;

import java.util.List;

/**
 * Implements LoaderManager.LoaderCallbacks to be able to get chat messages asynchronously
 * from either sms/mms db or imsp.
 * <p/>
 * See {@link com.sonyericsson.conversations.model.MessageListModel.MessageListFragmentLoader}.
 */
public class MessageListModel extends LoaderModel implements LoaderManager.LoaderCallbacks {

    /**
     * To be fired before a deletion starts.
     */
    public static final String MODEL_EVENT_PRE_DELETE = MessageListModel.class.getCanonicalName() + "pre_delete";

    /**
     * Event name for a deletion that is called off. Like the other event names, it is the
     * canonical class name with the suffix appended directly, with no separator.
     */
    public static final String MODEL_EVENT_CANCEL_DELETE = MessageListModel.class.getCanonicalName() + "cancel_delete";

    /**
     * To be fired when a deletion have finished.
     */
    public static final String MODEL_EVENT_POST_DELETE = MessageListModel.class.getCanonicalName() + "post_delete";

    /**
     * To be fired when new data has been loaded.
     */
    public static final String MODEL_EVENT_DATA_LOADED = MessageListModel.class.getCanonicalName() + "data_loaded";

    /**
     * Fired from onLoaderReset with no data attached.
     */
    public static final String MODEL_EVENT_DATA_RESET = MessageListModel.class.getCanonicalName() + "data_reset";

    /**
     * Must be set before onCreateLoader runs, because the loader constructor calls
     * getApplicationContext on it.
     */
    public ConversationsApp mConversationsApp = null;
    /**
     * Null until onCreateLoader runs; forceLoad, setConversation and
     * unregisterJoynAndXmsContentObserverIfAny do nothing while it is null.
     */
    public MessageListFragmentLoader mLoader = null;

    /**
     * Can be replaced by setConversation or by onLoadFinished. The loader keeps its own reference
     * in mLoader.mConversation.
     */
    public Conversation mConversation;

    /**
     * Position of scroller in the message list
     */
    public int mFocusedIndex = 0;

    /**
     * current focused bind item uri
     */
    public Uri mFocusedMessageUri = null;

    /**
     * Only the conversation is checked; messageUri may be null and is stored unchanged as the
     * focused message.
     */
    public MessageListModel(final Conversation conversation, final Uri messageUri) {
        if (conversation == null) {
            throw new IllegalArgumentException(
                    "Must not create MessageListModel with null conversation");
        }
        mConversation = conversation;
        mFocusedMessageUri = messageUri;
    }

    /**
     * Loads the messages of a conversation, merging sms/mms and joyn messages into one cursor.
     */
    public static final class MessageListFragmentLoader extends CursorLoader {

        /**
         * The conversation currently loaded.
         */
        public Conversation mConversation = null;
        /**
         * True while a nonzero throttle is in effect; see setUpdateThrottle.
         */
        private boolean mIsThrottleSet = false;
        /**
         * Each observer is created at most once and reused for later registrations.
         */
        private JoynContentObserver mJoynContentObserver = null;
        private XmsContentObserver mXmsContentObserver = null;

        /**
         * These flags make register and unregister calls idempotent, so repeated calls never
         * register an observer twice.
         */
        private boolean mJoynContentObserverRegistered;
        private boolean mXmsContentObserverRegistered;

        /**
         * The query has no selection, arguments or sort order; the final ordering comes from the
         * comparator in loadInBackground.
         */
        MessageListFragmentLoader(final ConversationsApp app, final Uri uri, final String[] projection) {
            super(app.getApplicationContext(), uri, projection, null, null, null);
        }

        /**
         * The previous conversation's joyn observer is removed first. registerJoynContentObserver
         * returns early while the registered flag is still set, so without this step the new
         * conversation would not be observed. previousConversation is null on a loader's first
         * setup.
         */
        public final void setupJoynAndXmsContentObserver(final Conversation previousConversation,
                                                   final Conversation newConversation) {
            if (previousConversation != null) {
                switch (previousConversation.getId().getType()) {
                    case XMS_AND_JOYN_ONE2ONE_CONVERSATION:
                        unregisterJoynContentObserverIfAny(previousConversation);
                        break;
                    case JOYN_GROUP_CONVERSATION:
                        unregisterJoynContentObserverIfAny(previousConversation);
                        break;
                }
            }

            // Conversation types not listed here register no observer.
            switch (newConversation.getId().getType()) {
                case XMS_AND_JOYN_ONE2ONE_CONVERSATION:
                    registerJoynContentObserver(newConversation);

                    // Without a thread yet, watch for the sms/mms thread to be created.
                    if (newConversation.getId().getThreadId() == -1) {
                        registerXmsContentObserver();
                    }
                    break;
                case JOYN_GROUP_CONVERSATION:
                    registerJoynContentObserver(newConversation);
                    break;
            }
        }

        /**
         * On ImServiceException the failure is logged and the flag stays false, so a later call
         * tries again.
         */
        private void registerJoynContentObserver(final Conversation conversation) {
            if (mJoynContentObserverRegistered) {
                return;
            }

            if(mJoynContentObserver == null) {
                // Create content observer for Joyn messages.
                mJoynContentObserver = new JoynContentObserver();
            }

            try {
                ApiHolder.getApis().getImMessageStorageApi().registerMessageObserver(
                        mJoynContentObserver, conversation.getId().getImConversationId());
                mJoynContentObserverRegistered = true;
            } catch (ImServiceException e) {
                LogUtil.log("Could not register message observer for ImConversationId ").add(
                        conversation.getId().getImConversationId()).flushAsError();
            }
        }

        /**
         * Only acts while the flag is set. If unregistering fails, the flag stays true.
         */
        private void unregisterJoynContentObserverIfAny(final Conversation previousConversation) {
            if (mJoynContentObserverRegistered) {
                try {
                    ApiHolder.getApis().getImMessageStorageApi().unregisterMessageObserver(
                            mJoynContentObserver, previousConversation.getId().getImConversationId());
                    mJoynContentObserverRegistered = false;
                } catch (ImServiceException e) {
                    LogUtil.log("Could not unregister message observer for ImConversationId ").add(
                            previousConversation.getId().getImConversationId()).flushAsError();
                }
            }
        }

        /**
         * notifyForDescendants is true, so a change under any thread URI, including the creation
         * of a new thread, reaches the observer.
         */
        private void registerXmsContentObserver() {
            if (!mXmsContentObserverRegistered) {
                if(mXmsContentObserver == null) {
                    mXmsContentObserver = new XmsContentObserver();
                }

                getContext().getContentResolver().registerContentObserver(
                        Telephony.Threads.CONTENT_URI, true, mXmsContentObserver);
                mXmsContentObserverRegistered = true;
            }
        }

        /**
         * Public because the model calls it before it sets observers up for a new conversation.
         */
        public final void unregisterXmsContentObserverIfAny() {
            if (mXmsContentObserverRegistered) {
                getContext().getContentResolver().unregisterContentObserver(mXmsContentObserver);
                mXmsContentObserverRegistered = false;
            }
        }

        /**
         * The Handler binds to the looper of the constructing thread, so onChange runs there.
         * Every change in the IM message store forces a full reload.
         */
        final class JoynContentObserver extends ContentObserver {

            JoynContentObserver() {
                super(new Handler());
            }

            /**
             * Changes this process causes itself also trigger a reload.
             */
            @Override
            public final boolean deliverSelfNotifications() {
                return true;
            }

            @Override
            public final void onChange(final boolean selfChange) {
                if (MmsConfig.DEBUG) {
                    LogUtil.d("Change in eventslog detected, updating message list");
                }

                forceLoad();
            }
        }

        /**
         * Waits for the sms/mms thread of a one-to-one joyn conversation to be created. Once it
         * exists, the observer moves the loader onto that thread and removes itself.
         */
        final class XmsContentObserver extends ContentObserver {

            XmsContentObserver() {
                super(new Handler());
            }

            @Override
            public final void onChange(final boolean selfChange) {
                // With no participants the observer returns and stays registered, so it waits for
                // the next change.
                List<Participant> participants = mConversation.getParticipants();
                if (participants == null || participants.isEmpty()) {
                    return;
                }

                // Only the first participant's address is used to find the one-to-one thread.
                String addressOfCorrespondingOne2OneConversation = participants.get(0).getAddress();
                long xmsParticipantThreadId =
                        ApiHolder.getApis().getConversationManager().getThreadIdFromOne2OneParticipantAddress(
                                addressOfCorrespondingOne2OneConversation);
                // A thread id of -1 means the thread does not exist yet, so the observer keeps
                // waiting.
                if (xmsParticipantThreadId != -1) {
                    ConversationManager conversationManager =
                            ApiHolder.getApis().getConversationManager();

                    // Clear previous XMS conversation from the cache...
                    conversationManager.removeConversationFromCache(mConversation.getId());

                    // ...to make sure we are reloading its current Data.
                    mConversation = conversationManager.reuseOrCreateConversation(xmsParticipantThreadId);

                    // Set new URI, using the new threadId.
                    final Uri threadMessagesUri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI,
                            mConversation.getId().getThreadId());
                    // The new URI is what super.loadInBackground queries on the reload forced
                    // below.
                    setUri(threadMessagesUri);

                    forceLoad();

                    // Unregister content observer.
                    getContext().getContentResolver().unregisterContentObserver(this);
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void setUpdateThrottle(final long delayMs) {
            // Once a throttle is set, only a zero throttle may replace it.
            if (!mIsThrottleSet || delayMs == 0) {
                // Trace: onLoadFinished passes 350, which sets the flag. Later 350 calls are then
                // ignored. forceLoad passes 0, which clears the throttle and the flag, so the next
                // onLoadFinished installs 350 again.
                super.setUpdateThrottle(delayMs);
                mIsThrottleSet = (delayMs != 0);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final Cursor loadInBackground() {
            // Either cursor can stay null, and both are passed to SortedMergeCursor as they are.
            // For example, an XMS conversation stays null when the app is not the default SMS app.
            Cursor xmsCursor = null, imCursor = null;
            try {
                ConversationId id = mConversation.getId();

                // First pass: the sms/mms part. It is only queried when the conversation has a
                // real thread id.
                switch (id.getType()) {
                    case XMS_AND_JOYN_ONE2ONE_CONVERSATION:
                    case XMS_CONVERSATION:
                        if (mConversation.getId().getThreadId() != -1) {
                            // Only fetch sms if we are default and we have a thread id.
                            if (ApiHolder.getApis().getSettingsManager().mIsDefaultSmsApp) {
                                xmsCursor = super.loadInBackground();
                            }
                        }
                        break;
                    default:
                        break;
                }

                // Second pass: the joyn part, fetched with a one-to-one or a group IM id depending
                // on the type.
                switch (id.getType()) {
                    case XMS_AND_JOYN_ONE2ONE_CONVERSATION:
                        // Joyn messages.
                        imCursor =
                                ApiHolder.getApis().getImMessageStorageApi().getMessages(
                                        id.getImConversationId().asOne2OneId());
                        break;
                    case JOYN_GROUP_CONVERSATION:
                        // Joyn messages.
                        imCursor =
                                ApiHolder.getApis().getImMessageStorageApi().getMessages(
                                        id.getImConversationId().asGroupId());
                        break;
                    default:
                        break;
                }
            } catch (OperationCanceledException exception) {
                // Ignore.
            } catch (RuntimeException | ImPersistentStorageException e) {
                // Other failures go to ErrorUtil. If that handler returns, the method still builds
                // a merge cursor from whatever cursors were loaded, just as it does after a
                // cancellation.
                ErrorUtil.handleTerminalCheckedException("Terminal " + e.getClass().getSimpleName() + " occurred during execution in background thread!", e);
            }

            // Merge the two above cursors.
            return new SortedMergeCursor(xmsCursor, imCursor, new MessageAndChatCursorComparator());
        }
    }

    /**
     * Initializes the loader and its projection from
     * {@link com.sonyericsson.provider.MessageProjection}.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final Uri threadMessagesUri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI,
                mConversation.getId().getThreadId());


        // The static projection is reassigned on every loader creation.
        sQueryProjection = MessageProjection.COMMON_PROJECTION;
        // A new loader is created every time, so its mConversation starts out null.
        mLoader = new MessageListFragmentLoader(mConversationsApp, threadMessagesUri, sQueryProjection);

        // First unregister any observer on the previous content we currently had.
        mLoader.unregisterXmsContentObserverIfAny();

        // Observers are only set up when RCSe is configured; otherwise the loader reloads only
        // through its own CursorLoader URI observation.
        if (UiConfig.isRcseConfigured()) {
            // The previous conversation is the fresh loader's null, so this call only registers.
            mLoader.setupJoynAndXmsContentObserver(mLoader.mConversation, mConversation);
        }

        // Assigned after the observer setup, because that setup reads the loader's old
        // conversation as the previous one.
        mLoader.mConversation = mConversation;

        return mLoader;
    }
    /**
     * See {@link MessageProjection}
     */
    private static String[] sQueryProjection;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The data is the SortedMergeCursor built in loadInBackground.
        Cursor loadedCursor = ((Cursor) data);
        if (mLoader != null) {
            // Later content-triggered reloads are throttled to 350 ms until forceLoad clears the
            // throttle.
            mLoader.setUpdateThrottle(350);
        }

        // Switch to the cached conversation if its thread id has changed.
        ConversationManager conversationManager = ApiHolder.getApis().getConversationManager();
        // Looks up the cached conversation by id. For example, if the model holds thread -1 and
        // the cache now has thread 42, the model switches to the cached instance.
        Conversation conversation = conversationManager.reuseOrCreateConversation(mConversation.getId());
        if (conversation.getId().getThreadId() != mConversation.getId().getThreadId()) {
            mConversation = conversation;
        }

        // Always clear cache, since loader has now been told it has some new Data.
        ModelCache.getInstance().mMessageLruCache.evictAll();

        // Notify observers.
        onModelChange(MODEL_EVENT_DATA_LOADED, loadedCursor);
    }

    /**
     * Listeners receive the reset event without a cursor.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        onModelChange(MODEL_EVENT_DATA_RESET);
    }

    /**
     * Forces the loader to reload without update throttling.
     */
    public final void forceLoad() {
        // The throttle is set to zero first so the reload is not delayed. setUpdateThrottle always
        // accepts zero, even after 350 has been set.
        if (mLoader != null) {
            // Force load
            mLoader.setUpdateThrottle(0);
            mLoader.forceLoad();
        }
    }

    /**
     * Sets the conversation and updates the loader's Uri and observers.
     */
    public final void setConversation(final Conversation conversation) {
        // Assigned even when there is no loader yet, so a later onCreateLoader uses this
        // conversation.
        mConversation = conversation;

        if (mLoader != null) {
            final Uri threadMessagesUri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI,
                    mConversation.getId().getThreadId());
            // The new URI applies to the next load; this method does not start a load itself.
            mLoader.setUri(threadMessagesUri);

            // First unregister any observer on the previous content we currently had.
            mLoader.unregisterXmsContentObserverIfAny();

            if (UiConfig.isRcseConfigured()) {
                // The loader's current conversation is passed as the previous one, so its joyn
                // observer is removed before the new one is registered.
                mLoader.setupJoynAndXmsContentObserver(mLoader.mConversation, mConversation);
            }

            // Updated last, for the same reason as in onCreateLoader.
            mLoader.mConversation = mConversation;
        }
    }

    /**
     * Uses the loader's own conversation, because that is the one the joyn observer was registered
     * for.
     */
    public final void unregisterJoynAndXmsContentObserverIfAny() {
        if (mLoader != null) {
            mLoader.unregisterJoynContentObserverIfAny(mLoader.mConversation);
            mLoader.unregisterXmsContentObserverIfAny();
        }
    }
}
