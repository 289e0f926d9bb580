package com.sonyericsson.conversations.ui.controller;

import android.os.AsyncTask;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.conversation.ConversationManager;
import com.sonyericsson.conversations.model.Participant;
import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.exception.ImServiceException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Task appointed to load recipients for a specific conversation
 */
public final class LoadRecipientsTask extends AsyncTask<Void, Void, List<Participant>> {

    /**
     * Listener interface for when the task has finished loading recipients
     */
    public interface LoadRecipientsForConversationListener {

        /**
         * This method is called when recipients have been loaded for a specific conversation. It is
         * called on the main thread.
         *
         * @param recipients The list of loaded recipients, or null if they could not be loaded
         * @param conversation The conversation, on which the recipients were loaded
         */
        void onRecipientsLoadedForConversation(List<Participant> recipients, Conversation conversation);
    }

    /** The conversation corresponding to the {@link Participant}s to query */
    private final Conversation mConversation;

    /**
     * The ImConversationId, resolved from the conversation. All queries are performed with this Id.
     */
    private final ImConversationId mImConversationId;

    /**
     * A weak reference lets the listener, such as a UI component, be collected while the task is
     * still running; a listener that is gone simply gets no callback.
     */
    private WeakReference<LoadRecipientsForConversationListener> mLoadRecipientsForConversationListener;

    /**
     * Constructor.
     *
     * @param conversation The conversation, for which recipients shall be loaded for
     * @param listener Optional listener, will be invoked once the recipients are loaded
     */
    LoadRecipientsTask(Conversation conversation, LoadRecipientsForConversationListener listener) {
        // The id is resolved here, on the calling thread, so a null conversation fails when the
        // task is built rather than in the background.
        mImConversationId = conversation.getId().getImConversationId();
        mConversation = conversation;
        mLoadRecipientsForConversationListener = new WeakReference<>(listener);
    }

    @Override
    protected List<Participant> doInBackground(Void... params) {
        return loadRecipients();
    }

    @Override
    protected void onPostExecute(List<Participant> result) {
        LoadRecipientsForConversationListener listener = mLoadRecipientsForConversationListener.get();
        // The callback is skipped if the listener was collected before the load finished.
        if (listener != null) {
            listener.onRecipientsLoadedForConversation(result, mConversation);
        }
    }

    /**
     * Loads the recipients from {@link ConversationManager}. If the conversation is not a group
     * conversation we just return the one-to-one address of its ImConversationId.
     *
     * @return A list of {@link Participant}, or null if no recipients could be loaded.
     */
    private List<Participant> loadRecipients() {
        try {
            final List<Participant> participants;
            if (mImConversationId.isGroupId()) {
                // The result is unused; the call is kept only for any side effect it has.
                ApiHolder.getApis();
                participants = ConversationManager.getImGroupConversationParticipants(
                        mImConversationId.asGroupId());
            } else {
                // A one-to-one conversation has exactly one participant, made from the id's
                // one-to-one address.
                participants = new ArrayList<Participant>(1);
                participants.add(new Participant(mImConversationId.asOne2OneId().toString()));
            }
            return participants;
        } catch (ImServiceException e) {
            // No recipients could be loaded
            return null;
        }
    }
}
