/*
 * Background worker that fills the contact lookup's person map for XMS conversation addresses that
 * have no entry yet. Each handled intent reads the current XMS items and raises the contact
 * manager's updating flag. It then queries a contact match for each unmapped address, choosing an
 * email or non-email query, and caches the result keyed by the raw address. The flag is lowered
 * after the loop.
 */
package com.sonyericsson.conversations.util;

import android.app.IntentService;
import android.content.Intent;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.conversation.ConversationItem;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.util.AddressUtil;

import java.util.List;

public class PersonMapUpdaterService extends IntentService {
    public PersonMapUpdaterService() {
        super(PersonMapUpdaterService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        List<ConversationItem> xmsItems =
                ApiHolder.getApis().getConversationItemManager().getXmsItems();

        // A null or empty list returns before the flag is touched.
        if (xmsItems == null || xmsItems.isEmpty()) {
            // Nothing to do
            return;
        }

        if (LogUtil.DEBUG_LOG) {
            LogUtil.d("Updating person map");
        }

        // Raised before any query so code reading mIsUpdatingPersonMap can tell the map is being
        // filled; it is cleared only after the last item.
        ApiHolder.getApis().getContactManager().mIsUpdatingPersonMap = true;

        for (ConversationItem item : xmsItems) {
            final ContactLookup contactLookup = ContactLookup.getInstance();
            final boolean isEmailAddress = AddressUtil.isEmailAddress(item.address);
            final String address = item.address;
            // Query only addresses not yet mapped, skipping the profile address when a profile exists.
            if (address != null
                    && (!address.equals(contactLookup.mProfileLookupKey)
                            || contactLookup.getProfile(address) == null)
                    && contactLookup.mPersonMap.get(address) == null) {
                // Storing the match under the raw address means a later run skips this address
                // through the map check above.
                ContactLookup.ContactMatch match = contactLookup.queryForPerson(isEmailAddress, address);
                contactLookup.mPersonMap.put(address, match);
            }
        }

        ApiHolder.getApis().getContactManager().mIsUpdatingPersonMap = false;
    }
}
