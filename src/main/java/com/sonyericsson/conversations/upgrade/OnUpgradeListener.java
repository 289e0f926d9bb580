package com.sonyericsson.conversations.upgrade;

/**
 * Listener contract for data migration; implementations may be called again for the same old
 * version, so they must tolerate repeated runs.
 */
public interface OnUpgradeListener {

    /**
     * Called when upgrading app data is needed.
     *
     * @param oldVersion The latest version the app data was upgraded to before this upgrade
     */
    void onUpgrade(int oldVersion);
}
