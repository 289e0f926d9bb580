// Stand-in of the RCS service client API: told of a contact's capabilities.
package com.garvivan.services.rcs.capability;

import com.garvivan.services.rcs.contact.ContactId;

public abstract class CapabilitiesListener {

    public abstract void onCapabilitiesReceived(ContactId contact, Capabilities capabilities);
}
