// Stand-in of the RCS service client API: a contact the RCS service knows, as kept in the contact
// log of RcsLogProvider.
package com.garvivan.services.rcs.contact;

public class RcsContact {

    public final ContactId mContact;

    public final String mDisplayName;

    RcsContact(ContactId contact, String displayName) {
        mContact = contact;
        mDisplayName = displayName;
    }
}
