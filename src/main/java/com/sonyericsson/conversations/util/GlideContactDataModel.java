/*
 * Describes one contact image request for ContactImageLoader: the URI prefix selects the kind of
 * image, and either a single participant or a participant list supplies the contacts. Each
 * constructor sets exactly one of the two and leaves the other null, and the attachment resource
 * id defaults to 0. toString returns the URI.
 */
package com.sonyericsson.conversations.util;

import com.sonyericsson.conversations.model.Participant;

import java.util.List;

/**
 * Data model for ContactImageLoader.
 */
class GlideContactDataModel {
    final Participant mParticipant;
    final List<Participant> mParticipants;
    final int mAttachmentTypeResourceId;
    final String mUri;

    GlideContactDataModel(String uri, Participant participant) {
        mUri = uri;
        mParticipant = participant;
        mParticipants = null;
        mAttachmentTypeResourceId = 0;
    }

    GlideContactDataModel(String uri, List<Participant> participants) {
        mUri = uri;
        mParticipant = null;
        mParticipants = participants;
        mAttachmentTypeResourceId = 0;
    }

    GlideContactDataModel(String uri, List<Participant> participants, int attachmentTypeResourceId) {
        mUri = uri;
        mParticipant = null;
        mParticipants = participants;
        mAttachmentTypeResourceId = attachmentTypeResourceId;
    }

    GlideContactDataModel(String uri, Participant participant, int attachmentTypeResourceId) {
        mUri = uri;
        mParticipant = participant;
        mParticipants = null;
        mAttachmentTypeResourceId = attachmentTypeResourceId;
    }

    /**
     * Gives the same text as the fetcher id, so logs show the cache key.
     */
    @Override
    public String toString() {
        return mUri;
    }
}
