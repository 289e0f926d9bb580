// Stand-in of the RCS service client API: capabilities of the contacts the RCS service knows (the
// contact log of RcsLogProvider) and the own ones from the provisioning.
package com.garvivan.services.rcs.capability;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import com.garvivan.services.rcs.RcsLogProvider;
import com.garvivan.services.rcs.RcsService;
import com.garvivan.services.rcs.RcsServiceControl;
import com.garvivan.services.rcs.RcsServiceException;
import com.garvivan.services.rcs.RcsServiceListener;
import com.garvivan.services.rcs.contact.ContactId;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class CapabilityService extends RcsService {

    private final Set<CapabilitiesListener> mListeners = new CopyOnWriteArraySet<>();

    public CapabilityService(Context ctx, RcsServiceListener listener) {
        super(ctx, listener);
    }

    public Capabilities getMyCapabilities() throws RcsServiceException {
        checkConnected();
        SharedPreferences provisioning = RcsServiceControl.getProvisioning(mCtx);
        return new Capabilities(provisioning.getBoolean("file_transfer", false),
                provisioning.getBoolean("geoloc_push", false));
    }

    public Capabilities getContactCapabilities(ContactId contact) throws RcsServiceException {
        checkConnected();
        List<ContentValues> rows = RcsLogProvider.rows(mCtx.getContentResolver(),
                RcsLogProvider.uri("contact"), "contact=?", contact.toString());
        if (rows.isEmpty()) {
            return null;
        }
        return new Capabilities(rows.get(0).getAsInteger("file_transfer") == 1,
                rows.get(0).getAsInteger("geoloc_push") == 1);
    }

    /**
     * Reports what the service knows of the contact to the listeners.
     */
    public void requestContactCapabilities(ContactId contact) throws RcsServiceException {
        Capabilities capabilities = getContactCapabilities(contact);
        if (capabilities != null) {
            for (CapabilitiesListener listener : mListeners) {
                listener.onCapabilitiesReceived(contact, capabilities);
            }
        }
    }

    public void addCapabilitiesListener(CapabilitiesListener listener) throws RcsServiceException {
        checkConnected();
        mListeners.add(listener);
    }

    public void removeCapabilitiesListener(CapabilitiesListener listener)
            throws RcsServiceException {
        checkConnected();
        mListeners.remove(listener);
    }
}
