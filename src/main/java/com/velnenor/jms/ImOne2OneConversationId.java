package com.velnenor.jms;

import com.velnenor.jms.contact.ImContactId;

/**
 * Immutable value object class used to hold data that uniquely identifies a one to one im
 * conversation.
 * <p>
 * This class is used to wrap and hide the underlying data that makes up a chatId and provides
 * useful functionality and type safety around a one to one chatId.
 * <p>
 * Thread-safe immutable value object class adhering to the principles of
 * <i>Effective Java by Joshua Bloch Second Edition</i>.
 */
public final class ImOne2OneConversationId extends ImContactId implements ImConversationId {

    /**
     * Changing this breaks deserialization of stored instances.
     */
    private static final long serialVersionUID = 207414913235658874L;

    /**
     * Contructor.
     *
     * @param contactId The contact identifying this one to one im conversation.
     */
    ImOne2OneConversationId(ImContactId contactId) {
        // Shares the same underlying rcs contact, so equals and hashCode match the source
        // ImContactId.
        super(contactId);
    }

    /**
     * Throws an Error rather than an exception. Check isGroupId before converting.
     */
    @Override
    public final ImGroupConversationId asGroupId() {
        throw new IllegalAccessError("This id is a one2oneId!");
    }

    @Override
    public final boolean isGroupId() {
        return false;
    }

    @Override
    public final ImOne2OneConversationId asOne2OneId() {
        return this;
    }
}
