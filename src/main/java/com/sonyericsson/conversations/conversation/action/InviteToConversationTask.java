package com.sonyericsson.conversations.conversation.action;

import android.os.AsyncTask;

import com.sonyericsson.conversations.ApiHolder;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.util.AsyncTaskResult;
import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.ImGroupConversationId;
import com.velnenor.jms.contact.ImContactId;
import com.velnenor.jms.conversation.ImConversationApi;
import com.velnenor.jms.conversation.ImConversationApi.ImParticipantStatus;
import com.velnenor.jms.exception.ImServiceException;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Invites one or many participants to an existing im conversation.
 */
public final class InviteToConversationTask extends
        AsyncTask<Void, Void, AsyncTaskResult<ImConversationId>> {

    private static final boolean DEBUG = LogUtil.DEBUG_LOG;

    private InviteToConversationListener mListener;

    /**
     * Listener to notify that the inviting process is done.
     *
     * A successful invite call to the service does not mean that all the participants has accepted
     * it!
     */
    public interface InviteToConversationListener {
        /**
         * Called when a inviting of new participants has successfully invoked the service.
         */
        void onInviteSuccessful();

        /**
         * Called when the inviting of new participants failed for any reason.
         */
        void onInviteException();

        /**
         * To be invoked before the inviting process has started.
         */
        void onPreInvite();
    }

    private Collection<ImContactId> mContactNumbers;

    private final ImGroupConversationId mImGroupConversationId;

    private ImConversationApi mImConversationApi;

    /**
     * Creates a new invite to conversation task with the specified listener.
     * @param contactNumbers the contact numbers to add
     * @param conversationId the id of the group conversation to add the invited participants
     * @param imConversationApi the im conversation api instance.
     * @param listener the listener to be notified about the async tasks progress
     */
    public InviteToConversationTask(final List<ImContactId> contactNumbers,
            final ImGroupConversationId conversationId,
            final ImConversationApi imConversationApi,
            final InviteToConversationListener listener) {

        mContactNumbers = contactNumbers;
        mImConversationApi = imConversationApi;
        mImGroupConversationId = conversationId;
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the listener sees onPreInvite before
        // either outcome callback.
        mListener.onPreInvite();
    }

    @Override
    protected AsyncTaskResult<ImConversationId> doInBackground(
            final Void... params) {

        return inviteContacts();
    }

    @Override
    protected void onPostExecute(final AsyncTaskResult<ImConversationId> result) {
        // Any exception in the result, including one from the participant lookup, is reported the
        // same way with no detail.
        Exception exception = result.mException;
        if (exception != null) {
            mListener.onInviteException();
        } else {
            mListener.onInviteSuccessful();
        }
    }

    /**
     * Reads the current participants and invites only contacts not already in one of the five
     * listed states, so nobody is invited twice. Participants in any other state are dropped from
     * the known set and so can be invited again. Returns the group id on success, or the exception
     * wrapped in the result.
     */
    private AsyncTaskResult<ImConversationId> inviteContacts() {
        try {
            // A set, so a contact listed twice in the input is invited only once.
            Set<ImContactId> filteredContacts = new HashSet<>();
            // Participants are read through the global ApiHolder instance, while the invite goes
            // through the api passed to the constructor.
            Map<ImContactId, ImParticipantStatus> existingParticipants =
                    ApiHolder.getApis()
                    .getImConversationApi().getParticipants(mImGroupConversationId);

            Set<ImContactId> participants = new HashSet<>();
            for (Map.Entry<ImContactId, ImParticipantStatus> participant
                    : existingParticipants.entrySet()) {
                // Enum values missing from the case list fall through the switch without a
                // default, so those contacts count as not present.
                switch (participant.getValue()) {
                    case CONNECTED:
                    case DISCONNECTED:
                    case INVITED:
                    case INVITING:
                    case INVITE_QUEUED:
                        participants.add(participant.getKey());
                        break;
                }
            }

            for (ImContactId contact : mContactNumbers) {
                if (!participants.contains(contact)) {
                    filteredContacts.add(contact);
                }
            }

            // With an empty filtered set the service is not called at all, and the task still
            // reports success.
            if (!filteredContacts.isEmpty()) {
                mImConversationApi.inviteContacts(mImGroupConversationId, filteredContacts);
                for (ImContactId contact : filteredContacts) {
                    if (DEBUG) {
                        LogUtil.log("Invited '").add(contact)
                                .add("' to im group conversation '")
                                .add(mImGroupConversationId).add("'").flushAsDebug();
                    }
                }
            }

            // Success carries the group id the task was given, since the invite call yields no new
            // id.
            return new AsyncTaskResult<>(mImGroupConversationId);

        } catch (ImServiceException e) {
            return new AsyncTaskResult<>(e);
        }
    }

}
