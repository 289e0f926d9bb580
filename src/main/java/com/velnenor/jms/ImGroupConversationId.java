package com.velnenor.jms;

/**
 * Immutable value object class used to hold data that uniquely identifies a group im conversation.
 * <p>
 * This class is used to wrap and hide the underlying data that makes up a chatId and provides
 * useful functionality and type safety around a group chatId.
 * <p>
 * Thread-safe immutable value object class adhering to the principles of
 * <i>Effective Java by Joshua Bloch Second Edition</i>.
 */
public final class ImGroupConversationId implements ImConversationId {

    /**
     * Changing this breaks deserialization of stored instances.
     */
    private static final long serialVersionUID = 1760510461610245004L;
    /**
     * A String uniquely identifying this group im conversation.
     */
    private final String mRcsGroupChatId;

    /**
     * Contructor.
     *
     * @param rcsGroupChatId A String uniquely identifying this group im conversation.
     */
    ImGroupConversationId(String rcsGroupChatId) {
        // Rejecting null here means every instance has a non-null chat id.
        if (rcsGroupChatId == null) {
            throw new IllegalArgumentException("rcsGroupChatId cannot be null");
        }
        mRcsGroupChatId = rcsGroupChatId;
    }

    /**
     * Always throws since this is a group conversation id.
     */
    @Override
    public final ImOne2OneConversationId asOne2OneId() {
        // Throws an Error rather than an exception. Ordinary catch (Exception) blocks will not
        // catch it, so check isGroupId first.
        throw new IllegalAccessError("This id is a groupId!");
    }

    /**
     * Returns this conversation id.
     */
    @Override
    public final ImGroupConversationId asGroupId() {
        return this;
    }

    @Override
    public final boolean isGroupId() {
        return true;
    }

    /**
     * Used to access the String that uniquely identifies this group im conversation.
     *
     * @return A String uniquely identifying this group im conversation.
     */
    public final String getGroupChatId() {
        return mRcsGroupChatId;
    }

    @Override
    public final int hashCode() {
        return mRcsGroupChatId != null ? mRcsGroupChatId.hashCode() : 0;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (obj == this) {
            return true;
        } else if (obj instanceof ImGroupConversationId) {
            ImGroupConversationId other = (ImGroupConversationId)obj;
            if (mRcsGroupChatId == null)
                return other.mRcsGroupChatId == null;
            else
                return mRcsGroupChatId.equals(other.mRcsGroupChatId);
        }
        return false;
    }

    @Override
    public final String toString() {
        // Returns the raw chat id. ConversationIdManager compares contact strings against this
        // form.
        return mRcsGroupChatId;
    }
}
