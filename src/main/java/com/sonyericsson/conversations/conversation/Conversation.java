package com.sonyericsson.conversations.conversation;

import android.net.Uri;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.model.Participant;
import com.velnenor.forklift.HeavyProperty;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Conversation data object.
 */
public class Conversation implements Serializable {

    private static final long serialVersionUID = -8497816525037696013L;

    private final ConversationId mId;

    private List<Participant> mParticipants;

    private boolean mWallpaperSet;

    /**
     * Initializes the conversation.
     *
     * @param id The conversation id.
     * @param initialParticipants The initial participants.
     */
    Conversation(final ConversationId id, final List<Participant> initialParticipants) {
        mId = id;
        // The list is copied into a CopyOnWriteArrayList, so later changes to the caller's list do
        // not reach this conversation and iteration here never throws
        // ConcurrentModificationException.
        mParticipants = new CopyOnWriteArrayList<Participant>(initialParticipants);
    }

    public ConversationId getId() {
        return mId;
    }

    @Override
    public int hashCode() {
        // Only the id is hashed, so conversations that equal() each other always share a hash even
        // if their participants were listed in another order.
        return ((mId == null) ? 0 : mId.hashCode());
    }

    @Override
    public boolean equals(final Object other) {

        if (other == null) {
            return false;
        }

        if (!(other instanceof Conversation)) {
            return false;
        }

        final Conversation by = (Conversation) other;
        // Equal means same id and same participants in any order; duplicates are not counted, so
        // [a, a] equals [a, b] only if b is also in this list.
        boolean res = by.mId.equals(mId);

        if (res) {
            res = (mParticipants.size() == by.mParticipants.size());

            if (res) {
                for (Participant p : mParticipants) {
                    if (!by.mParticipants.contains(p)) {
                        return false;
                    }
                }
            }
        }

        return res;
    }

    /**
     * Returns whether or not the group chat was terminated by the user as a heavy property.
     *
     * @return A heavy property with whether or not the chat was terminated by the user.
     */
    public HeavyProperty<Boolean> groupChatTerminatedByUserAsHeavyProperty() {
        // The property is keyed on the conversation key, and the permission lookup runs on a
        // background thread when the value is loaded.
        return new HeavyProperty<Boolean>(mId.getKey()) {
            @Override
            public final Boolean onBackground() throws Exception {
                // Terminated is reported as the inverse of being allowed to leave the group.
                return !ApiHolder.getApis().getImPermissionApi()
                        .isAllowedToLeaveGroupConversation(
                                Conversation.this.mId.getImConversationId().asGroupId());
            }
        };
    }

    /**
     * Gets the participants for this conversation.
     *
     * @return The participants.
     */
    public List<Participant> getParticipants() {
        return mParticipants;
    }

    /**
     * Returns true if this conversation has any participants.
     */
    public boolean hasParticipants() {
        // The null check only guards this method; other methods here dereference the list
        // directly.
        return mParticipants != null && !mParticipants.isEmpty();
    }

    /**
     * Returns true if this conversation has any email addresses as
     * participants.
     */
    public boolean hasEmailParticipants() {
        for (Participant p : mParticipants) {
            if (p.getType() == 2) {
                return true;
            }
        }
        return false;
    }

    public boolean hasValidRecipients() {
        // An empty participant list counts as valid
        if (mParticipants.isEmpty()) {
            return true;
        }

        for (Participant p : mParticipants) {
            // Participants of type 1 or 2 count as valid recipients; any other type does not.
            if (p.getType() == 1
                    || p.getType() == 2) {
                return true;
            }
        }
        return false;
    }

    public static String getRecipients(final Uri uri) {
        final String spn = uri.getSchemeSpecificPart();
        // Everything from the first '?' on is dropped, so "smsto:123?body=hi" gives "123".
        int pos = spn.indexOf('?');
        if (pos == -1) {
            return spn;
        } else {
            return spn.substring(0, pos);
        }
    }

    /**
     * Sets the participants for this conversation.
     *
     * @param participants The new participants.
     */
    public void setParticipants(final List<Participant> participants) {
        // A null list leaves the current participants unchanged, while an empty list clears them.
        if (participants == null) {
            return;
        }

        // The list is cleared and refilled in place rather than replaced, so lists already handed
        // out by getParticipants() see the new participants.
        final List<Participant> copy = new CopyOnWriteArrayList<Participant>(participants);
        mParticipants.clear();
        mParticipants.addAll(copy);
    }

    /**
     * @param hasWallpaper Whether there is a wallpaper.
     */
    public void setHasWallpaper(boolean hasWallpaper) {
        mWallpaperSet = hasWallpaper;
    }

    /**
     * @return true if there is a wallpaper set, otherwise false.
     */
    public boolean hasWallpaper() {
        return mWallpaperSet;
    }
}
