/*
 * Passes RCS capability updates to the contact permission listeners of PermissionManager.
 * PermissionManager.onConnectionStatusChange creates and registers it. On each update it maps the
 * RCS contact to an ImContactId on the calling thread, then posts the notification to the
 * manager's callback handler. Listeners receive only the contact id, not the capabilities, so they
 * must query PermissionManager again.
 */
package com.velnenor.jms.permission;

import com.garvivan.services.rcs.capability.Capabilities;
import com.garvivan.services.rcs.capability.CapabilitiesListener;
import com.garvivan.services.rcs.contact.ContactId;
import com.velnenor.jms.contact.ImContactId;
import com.velnenor.jms.util.LogUtil;

import java.util.ArrayList;

/**
 * Listener responder to RCS capability update messages
 */
public final class RcsContactCapabilityListener extends CapabilitiesListener {

    /**
     * Reads the manager's contact manager, callback handler and listener set directly, through its
     * fields.
     */
    private final PermissionManager mPermissionManager;

    public RcsContactCapabilityListener(PermissionManager permissionManager) {
        mPermissionManager = permissionManager;
    }

    @Override
    public void onCapabilitiesReceived(final ContactId rcsContact, Capabilities capabilities) {
        if (LogUtil.DEBUG) {
            LogUtil.log("rcsContact ").add(rcsContact).flushAsDebug();
        }
        // Mapped before posting, so the Runnable captures the final ImContactId and never touches
        // the RCS contact.
        final ImContactId contactId = mPermissionManager.mContactManager.asContactId(rcsContact);
        mPermissionManager.mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                // Copies the shared synchronized set while holding its lock. It sees the
                // listeners registered when run() executes, not when the update arrived.
                final ArrayList<ImContactPermissionChangeListener> listeners;
                synchronized (mPermissionManager.mContactPermissionChangeListeners) {
                    listeners = new ArrayList<ImContactPermissionChangeListener>(
                            mPermissionManager.mContactPermissionChangeListeners);
                }
                for (ImContactPermissionChangeListener listener : listeners) {
                    listener.onCapabilityChanged(contactId);
                }
            }
        });
    }

}
