package com.velnenor.jms.setting;

import java.util.ArrayList;

/**
 * Provisioning change notifier.
 *
 */
public final class ProvisioningChangeNotifier implements Runnable {

    /**
     * Setting Manager.
     */
    private final SettingManager settingManager;

    /**
     * Constructor.
     * @param settingManager Setting Manager
     */
    public ProvisioningChangeNotifier(SettingManager settingManager) {
        this.settingManager = settingManager;
    }

    @Override public void run() {
        // The loop runs over a copy of the synchronized set, so a listener registered or
        // unregistered during notification, including from inside a callback, does not affect it.
        for (ImProvisioningChangeListener changeListener
                : new ArrayList<ImProvisioningChangeListener>(
                        settingManager.mProvisioningDataChangeListeners)) {
            changeListener.onProvisioningDataChanged();
        }
    }
}
