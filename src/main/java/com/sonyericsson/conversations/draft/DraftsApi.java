package com.sonyericsson.conversations.draft;

import android.database.Cursor;
import android.net.Uri;

import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.model.Participant;

import java.util.List;

/**
 * A Draft api for the conversation service.
 */
public interface DraftsApi {

    /**
     * Saves the given draft
     *
     * @param conversationId
     *            The conversationId that the message belongs to
     * @param subject
     *            the subject of the draft
     * @param bodyText
     *            the bodyText of the draft
     * @param participants
     *            the participants of the draft
     * @param uris
     *            the list of uris of the draft
     * @param priority
     *            the priority of the draft
     * @return returns the id of the saved draft. Id = -1 means no draft record was saved
     * @throws DuplicateDraftException
     */
    long saveDraft(ConversationId conversationId, String subject, String bodyText,
            List<Participant> participants, List<Uri> uris, int priority)
                    throws DuplicateDraftException;

    /**
     * Saves the ScheduledSend draft
     *
     * @param conversationId
     *            The conversationId that the message belongs to
     * @param subject
     *            the subject of the draft
     * @param bodyText
     *            the bodyText of the draft
     * @param participants
     *            the participants of the draft
     * @param uris
     *            the list of uris of the draft
     * @param priority
     *            the priority of the draft
     * @param scheduledTime
     *            the scheduledTime of the draft
     * @param scheduledSubId
     *            the scheduledSubId of the draft
     * @return returns the id of the saved draft. Id = -1 means no draft record was saved
     * @throws DuplicateDraftException
     */
    long saveScheduledDraft(ConversationId conversationId, String subject, String bodyText,
            List<Participant> participants, List<Uri> uris, int priority, long scheduledTime,
            int scheduledSubId) throws DuplicateDraftException;

    /**
     * Deletes the draft with the given conversationId
     *
     * @param conversationId
     *            the conversationId of the draft
     */
    void deleteDraft(ConversationId conversationId);

    /**
     * Deletes the drafts for the given conversationId
     *
     * @param conversationId
     *            the conversationId for the drafts to be deleted
     */
    void deleteDrafts(ConversationId conversationId);

    /**
     * Deletes a scheduled send draft with the given draft id
     *
     * @param id the draft id to be deleted
     *
     * @return the number of deleted rows
     */
    int deleteScheduledDraft(long id);

    /**
     * Returns the next queued ScheduledSend draft
     */
    Draft getNextScheduledDraft();

    /**
     * Returns all the drafts
     */
    List<Draft> getAllDrafts();

    /**
     * Returns the latest draft that matches the given conversation id
     */
    Draft getLatestDraft(ConversationId conversationId);

    /**
     * Returns the cursor to the queued ScheduledSend database
     */
    Cursor getAllScheduledMessagesCursor();

    /**
     * Returns the latest scheduled send draft which matches the given conversation id
     *
     * @param conversationId to find the matched draft
     *
     * @return the scheduled send draft
     */
    Draft getLatestScheduledDraft(ConversationId conversationId);

    /**
     * Returns the scheduled send draft which has the given draft id
     *
     * @param id to find the matched draft
     *
     * @return the scheduled send draft
     */
    Draft getScheduledDraft(long id);

    /**
     * Returns the scheduled send draft which has the given draft id and belongs to given
     * conversation
     *
     * @param id to find the matched draft
     * @param conversationId to find the matched draft
     *
     * @return the scheduled send draft
     */
    Draft getScheduledDraft(long id, ConversationId conversationId);

    /**
     * Returns the draft that matches the given conversation id
     *
     * @param conversationId the conversation id which the draft belongs to
     *
     * @return the draft
     */
    Draft getDraft(ConversationId conversationId, Cursor cursor);

    /**
     * Register app for draft changes.
     *
     * @param listener DraftsListener object to notify back when table it changed
     */
    void registerListener(DraftsListener listener);

    /**
     * Unregister app from draft changes.
     *
     * @param listener DraftsListener object to no longer notify back when table changes
     */
    void unregisterListener(DraftsListener listener);
}
