package com.velnenor.jms.setting;

/**
 * Provisioning change listener.
 *
 */
public interface ImProvisioningChangeListener {
    /**
     * Called when provisioning data changed in RCS API.
     */
    void onProvisioningDataChanged();
}
