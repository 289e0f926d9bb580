package com.velnenor.jms.contact;

import com.garvivan.services.rcs.contact.ContactId;

import java.io.Serializable;

/**
 * Immutable value object class used to hold data that uniquely identifies an im 1-1 contact.
 * <p>
 * This class is used to wrap and hide the underlying data that makes up a contact and provides
 * useful functionality and type safety around a contact.
 * <p>
 * Equality, hash code and string representation are those of the underlying rcs contact id.
 * <p>
 * Thread-safe immutable value object class adhering to the principles of
 * <i>Effective Java by Joshua Bloch Second Edition</i>.
 */
public class ImContactId implements Serializable {

    /**
     * Changing this breaks deserialization of stored instances.
     */
    private static final long serialVersionUID = 123243479875L;

    /**
     * Our reference to the internal rcs contact id implementation object.
     */
    private final ContactId mRcsContact;

    /**
     * Contructor.
     * <p>
     * This protected constructor allows subclasses to be created from another contact id without
     * exposing the underlying rcs contact id.
     * 
     * @param imContact The contact id to copy.
     */
    protected ImContactId(ImContactId imContact) {
        // Copies the reference to the rcs contact, not the object. Copy and source are equal and
        // share a hash code.
        this(imContact.asRcsContactId());
    }

    /**
     * Contructor.
     * 
     * @param rcsContact The underlying rcs contact id implementation object.
     */
    ImContactId(ContactId rcsContact) {
        // No null check here, but hashCode, equals and toString all dereference this field.
        mRcsContact = rcsContact;
    }

    /**
     * Returns the underlying rcs contact id object.
     * <p>
     * This method is package private cause clients should always treat this type as a contact and
     * not directly use the underlying rcs contact id type or be coupled with that type but instead
     * use convinience methods using this class as argument!
     */
    ContactId asRcsContactId() {
        return mRcsContact;
    }

    @Override
    public int hashCode() {
        return mRcsContact.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof check means subclasses such as ImOne2OneConversationId compare equal to a
        // plain ImContactId with the same rcs contact, in both directions.
        if (o != null && o instanceof ImContactId) {
            ImContactId other = (ImContactId)o;
            return this.mRcsContact.equals(other.mRcsContact);
        }
        return false;
    }

    @Override
    public String toString() {
        return mRcsContact.toString();
    }
}
