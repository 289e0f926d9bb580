package com.velnenor.jms.contact;

/**
 * Manager for contact specific actions.
 */
public interface ImContactApi {

    /**
     * Checks if the supplied uri or number is a valid contact.
     *
     * @param untrustedUriOrNumber either a uri or a number.
     * @return true if the contact is valid otherwise false.
     */
    boolean isValidUriOrNumber(String untrustedUriOrNumber);

    /**
     * Normalizes the supplied untrusted uri or number into a valid contact.
     * <p>
     * Note! If the supplied {@code untrustedUriOrNumber} is not considered a valid number then this
     * method will throw a {@link IllegalArgumentException} since this method will not provide means
     * to check if an untrusted uri or number is valid or not.
     * 
     * @param untrustedUriOrNumber either a uri or a number.
     * @return the normalized contact.
     * @throws IllegalArgumentException
     */
    ImContactId asContactId(String untrustedUriOrNumber);

    /**
     * Determines if the supplied contact is a valid rcs contact.
     * 
     * @param imContact The contact to check if is a rcs contact or not.
     * @return Returns true if the contact is a rcs contact, otherwise false.
     */
    boolean isContact(ImContactId imContact);

    /**
     * Determines if the supplied contact id represents your own contact id.
     *
     * @param contactId The contact id to check.
     * @return Returns true if the contact id represents your own contact, otherwise false.
     */
    boolean isMe(ImContactId contactId);

    /**
     * Returns the display name of the supplied contact if it has been cached.
     *
     * @param contactId the contact to check.
     * @return Returns the display name of the supplied contact if it has been cached otherwise
     * returns null.
     */
    String getDisplayName(ImContactId contactId);
}
