package com.velnenor.jms.setting;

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
        // Iterating a Collections.synchronizedSet is not guarded by its lock. If a listener is
        // registered or unregistered during notification, including from inside a callback, this
        // loop can throw ConcurrentModificationException.
        for (ImProvisioningChangeListener changeListener
                : settingManager.mProvisioningDataChangeListeners) {
            changeListener.onProvisioningDataChanged();
        }
    }
}
