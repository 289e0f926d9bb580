package com.sonyericsson.conversations.draft;

import android.net.Uri;

import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.model.Participant;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a draft.
 */
public class Draft implements Serializable {
    private static final long serialVersionUID = -6041391305865532476L;

    private long mId;
    private final List<Participant> mParticipants;
    private final ConversationId mConversationId;
    private final String mSubject;
    private final String mBodyText;
    /**
     * Uri is not Serializable, so this field is transient and writeObject and readObject carry it
     * as a list of strings instead.
     */
    private transient List<Uri> mUris;
    private final long mTimestamp;
    private final int mPriority;
    private final long mScheduledTime;
    private final int mScheduledSubId;

    /**
     * @param conversationId the id of the conversation the draft belongs to
     * @param subject the subject of the draft
     * @param bodyText the message of the draft
     * @param participants the participants of the draft
     * @param uris the list of uris which are attached to this draft
     * @param timestamp the system time of the draft creation
     * @param priority the priority of the draft
     */
    public Draft(ConversationId conversationId, String subject, String bodyText,
            List<Participant> participants, List<Uri> uris, long timestamp, int priority) {
        // Passing -1 for scheduled time and sub id marks this draft as not scheduled.
        this(conversationId, subject, bodyText, participants, uris, timestamp, priority, -1, -1);
    }

    /**
     * @param conversationId the id of the conversation the draft belongs to
     * @param subject the subject of the draft
     * @param bodyText the message of the draft
     * @param participants the participants of the draft
     * @param uris the list of uris which are attached to this draft
     * @param timestamp the system time of the draft creation
     * @param priority the priority of the draft
     * @param scheduledTime the scheduled time of the draft
     * @param scheduledSubId the scheduled sub id of the draft
     */
    public Draft(ConversationId conversationId, String subject, String bodyText,
            List<Participant> participants, List<Uri> uris, long timestamp, int priority,
            long scheduledTime, int scheduledSubId) {
        mConversationId = conversationId;
        mSubject = subject;
        mBodyText = bodyText;
        mParticipants = participants;
        mUris = uris;
        mTimestamp = timestamp;
        // A new draft starts with id -1, the same value saveDraft returns when no record was
        // saved, until setId assigns the stored id.
        mId = -1;
        mPriority = priority;
        mScheduledTime = scheduledTime;
        mScheduledSubId = scheduledSubId;
    }

    /**
     * Sets the id of this draft
     */
    void setId(long id) {
        mId = id;
    }

    public long getId() {
        return mId;
    }

    public ConversationId getConversationId() {
        return mConversationId;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getBodyText() {
        return mBodyText;
    }

    public List<Participant> getParticipants() {
        return mParticipants;
    }

    public List<Uri> getUris() {
        return mUris;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public int getPriority() {
        return mPriority;
    }

    public long getScheduledTime() {
        return mScheduledTime;
    }

    public int getScheduledSubId() {
        return mScheduledSubId;
    }

    private void writeObject(ObjectOutputStream out) {
        try {
            out.defaultWriteObject();
            // A null list still writes one null object, so the stream always holds exactly one
            // entry after the default fields for readObject to consume.
            if (mUris != null) {
                List<String> uriObjectList = new ArrayList<String>();
                // Each Uri is written as its string form, so a list of two Uris is written as a
                // two-element list of strings.
                for (Uri uri : mUris) {
                    uriObjectList.add(uri.toString());
                }
                out.writeObject(uriObjectList);
            } else {
                // readObject always expects an entry for the uri list
                out.writeObject(null);
            }
        } catch (IOException ex) {
            //Nothing to do in case of error
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // A null entry leaves mUris null, matching a draft that was written without attachments.
        List<?> uriList = (List<?>)in.readObject();
        if (uriList != null) {
            mUris = new ArrayList<Uri>();
            for (Object uri : uriList) {
                // Each element must be a String as written by writeObject; any other type throws
                // ClassCastException.
                mUris.add(Uri.parse((String)uri));
            }
        }
    }
}
