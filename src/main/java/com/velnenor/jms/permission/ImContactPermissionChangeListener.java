package com.velnenor.jms.permission;

import com.velnenor.jms.contact.ImContactId;

/**
 * IM permission change event listener.
 */
public interface ImContactPermissionChangeListener {
    /**
     * Callback for capability or permission updates.
     * @param contactId Contact id for which permissions might have changed.
     */
    void onCapabilityChanged(ImContactId contactId);
}
