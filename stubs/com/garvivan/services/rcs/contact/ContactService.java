// Stand-in of the RCS service client API: the contacts the RCS service knows (the contact log of
// RcsLogProvider).
package com.garvivan.services.rcs.contact;

import android.content.ContentValues;
import android.content.Context;

import com.garvivan.services.rcs.RcsLogProvider;
import com.garvivan.services.rcs.RcsService;
import com.garvivan.services.rcs.RcsServiceException;
import com.garvivan.services.rcs.RcsServiceListener;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactService extends RcsService {

    public ContactService(Context ctx, RcsServiceListener listener) {
        super(ctx, listener);
    }

    public RcsContact getRcsContact(ContactId contact) throws RcsServiceException {
        checkConnected();
        List<ContentValues> rows = RcsLogProvider.rows(mCtx.getContentResolver(),
                RcsLogProvider.uri("contact"), "contact=?", contact.toString());
        return rows.isEmpty() ? null : new RcsContact(contact,
                rows.get(0).getAsString("display_name"));
    }

    public Set<RcsContact> getRcsContacts() throws RcsServiceException {
        checkConnected();
        Set<RcsContact> contacts = new HashSet<>();
        for (ContentValues row : RcsLogProvider.rows(mCtx.getContentResolver(),
                RcsLogProvider.uri("contact"), null)) {
            contacts.add(new RcsContact(new ContactId(row.getAsString("contact")),
                    row.getAsString("display_name")));
        }
        return contacts;
    }
}
