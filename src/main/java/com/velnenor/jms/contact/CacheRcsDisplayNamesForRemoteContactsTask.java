/*
 * Fetches every rcs contact from the contact service and stores each one's display name in the
 * ContactManager's display name cache; ContactManager runs this on its executor after the first
 * connection. An empty name removes any cached entry instead, through cacheDisplayName.
 */
package com.velnenor.jms.contact;

import com.garvivan.services.rcs.RcsServiceException;
import com.garvivan.services.rcs.contact.ContactId;
import com.garvivan.services.rcs.contact.ContactService;
import com.garvivan.services.rcs.contact.RcsContact;
import com.velnenor.jms.util.LogUtil;

public final class CacheRcsDisplayNamesForRemoteContactsTask implements Runnable {

    private final ContactManager mContactManager;
    private final ContactService mRcsContactService;

    public CacheRcsDisplayNamesForRemoteContactsTask(ContactManager contactManager,
            ContactService rcsContactService) {
        mContactManager = contactManager;
        mRcsContactService = rcsContactService;
    }

    @Override
    public final void run() {
        try {
            for (RcsContact rcsContact : mRcsContactService.getRcsContacts()) {
                ContactId rcsContactId = rcsContact.mContact;
                String displayName = rcsContact.mDisplayName;
                if (LogUtil.DEBUG) {
                    LogUtil.log("rcsContact ").add(rcsContactId).add(" display name ").add(displayName)
                            .flushAsDebug();
                }
                mContactManager.cacheDisplayName(rcsContactId, displayName);
            }
        } catch (RcsServiceException e) {
            // A failure to fetch the contact list is logged and ends the task; no retry is made
            // here.
            LogUtil.e("Unable to cache display name for others.", e);
        }
    }
}
