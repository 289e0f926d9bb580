package com.sonyericsson.conversations.draft;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.model.Participant;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that saves drafts into DB.
 * Draft meaning all possible draft elements such as
 * subject, text, uri list and participants.
 */
public final class SaveDraftTask extends AsyncTask {

    /**
     * Written on the worker thread by doInBackground and read by onPostExecute on the main thread,
     * so it holds the value only after saveDraft has run.
     */
    private SaveDraftResult mResult;
    private final SaveDraftListener mSaveDraftListener;
    private final ConversationId mConversationId;
    private final int mPriority;
    private final String mSubject;
    private final String mBodyText;
    private final List<Participant> mParticipants;
    private final List<Uri> mUris;
    private final long mScheduledTime;
    private final int mScheduledSubId;

    /**
     * Interface for listener about a save draft request.
     */
    public interface SaveDraftListener {
        /**
         * Invoked when a save draft is requested.
         *
         * @param saveDraftResult The result of the save draft request.
         */
        void onDraftSaved(SaveDraftResult saveDraftResult);
    }

    /**
     * Result of a save draft request.
     */
    public enum SaveDraftResult {
        SAVED, DELETED, DUPLICATE
    }

    /**
     * Constructor to setup instance.
     *
     * @param conversationId      the conversation id.
     * @param subject             the subject.
     * @param bodyText            the text.
     * @param uris                the attachments.
     * @param participants        the participants.
     * @param saveDraftListener   listener for save draft requests.
     * @param priority            priority for the draft message.
     * @param scheduledTime       the scheduled time.
     * @param scheduledSubId      the scheduled subscription id.
     */
    public SaveDraftTask(ConversationId conversationId, String subject, String bodyText,
            List<Uri> uris, List<Participant> participants, SaveDraftListener saveDraftListener,
            int priority, long scheduledTime, int scheduledSubId) {
        mConversationId = conversationId;
        mSubject = subject;
        mBodyText = bodyText;
        // Copies taken so later changes to the caller's lists do not alter what gets saved in the
        // background.
        mUris = new ArrayList<>(uris);
        mParticipants = new ArrayList<>(participants);
        mSaveDraftListener = saveDraftListener;
        mPriority = priority;
        mScheduledTime = scheduledTime;
        mScheduledSubId = scheduledSubId;
    }

    /**
     * Run a save draft task blocking instead of a AsyncTask. This should not be done on main
     * thread. If done on main thread, could cause ANR.
     */
    public final void saveDraftSynchronously() {
        mResult = saveDraft();
        mSaveDraftListener.onDraftSaved(mResult);
    }

    private SaveDraftResult saveDraft() {
        // A draft counts as scheduled only when both the subscription id and the time differ from
        // -1; one of them alone leaves it a regular draft.
        boolean isScheduledDraft = (mScheduledSubId != -1) && (mScheduledTime != -1);

        DraftsApi dao = ApiHolder.getApis().getDraftsManager();
        // An empty regular draft is deleted instead of saved, except when there is no conversation
        // yet but participants were picked, so the recipients are kept.
        if ((isScheduledDraft == false) &&
                TextUtils.isEmpty(mBodyText) && TextUtils.isEmpty(mSubject) && mUris.isEmpty()
                && (mConversationId.getType() != ConversationId.Type.NO_CONVERSATION
                || mParticipants.isEmpty())) {
            dao.deleteDraft(mConversationId);
            return SaveDraftResult.DELETED;
        }
        try {
            if (isScheduledDraft) {
                // The scheduled copy is saved before the regular draft is removed, so a duplicate
                // exception leaves the regular draft in place.
                dao.saveScheduledDraft(
                        mConversationId, mSubject, mBodyText, mParticipants, mUris, mPriority,
                        mScheduledTime, mScheduledSubId);
                // Delete the draft once the scheduled draft is saved
                dao.deleteDraft(mConversationId);
            } else {
                // Save the regular draft
                dao.saveDraft(mConversationId, mSubject, mBodyText, mParticipants, mUris, mPriority);
            }
        } catch (DuplicateDraftException e) {
            // Neither draft is changed in this case, and the listener gets DUPLICATE.
            return SaveDraftResult.DUPLICATE;
        }
        return SaveDraftResult.SAVED;
    }

    @Override
    protected final void onPostExecute(Object result) {
        // Reports the result that doInBackground stored in mResult; the result argument is always
        // null.
        mSaveDraftListener.onDraftSaved(mResult);

    }

    @Override
    protected final Object doInBackground(Object[] params) {
        mResult = saveDraft();
        return null;
    }
}
