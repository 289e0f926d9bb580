package com.sonyericsson.conversations.upgrade;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.sonyericsson.conversations.ConversationsApp;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.conversations.debug.LogUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UpgradeManager {

    /**
     * Compile-time gate so the debug log call in UpgradeJob costs nothing when logging is off.
     */
    private final static boolean DEBUG = LogUtil.DEBUG_LOG;

    private static final String LATEST_UPGRADED_VERSION_CODE_KEY =
            "key-latest-upgraded-version-code";

    private final ConversationsApp mAppContext;
    private final SharedPreferences mPreferences;
    /**
     * Copy-on-write so listeners can be added while the background job iterates, without a
     * ConcurrentModificationException.
     */
    private final List<OnUpgradeListener> mOnUpgradeListeners;

    public UpgradeManager(ConversationsApp appContext) {
        mAppContext = appContext;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        mOnUpgradeListeners = new CopyOnWriteArrayList<OnUpgradeListener>();
    }

    /**
     * If an upgrade of the app data is required this method will start the upgrading process,
     * e.g. migrate old data or do other post-update clean up work.
     * The new version is only stored after all listeners have run, so the upgrade process may
     * run more than once and upgrading operations <b>must</b> be idempotent!
     */
    public final void upgradeAppDataIfNeeded() {
        final int latestUpgradedVersion = getLatestUpgradedVersionCode();
        // Must match the new version written by UpgradeJob; otherwise the upgrade either reruns
        // every launch or never runs.
        final int currentVersion = 2;
        if (currentVersion > latestUpgradedVersion) {
            // Runs off the calling thread; listeners registered after this call but before
            // iteration reaches them are still invoked.
            AsyncTask.execute(new UpgradeJob(latestUpgradedVersion));
        } else {
            // no need to upgrade
            mOnUpgradeListeners.clear();
        }
    }

    /**
     * Registers a listener to be called when the app data is upgraded.
     *
     * @param listener the listener to be registered.
     */
    public final void addOnUpgradeListener(OnUpgradeListener listener) {
        mOnUpgradeListeners.add(listener);
    }

    private int getLatestUpgradedVersionCode() {
        // Defaults to 0 on first install, so any positive current version triggers an upgrade
        // once.
        return mPreferences.getInt(LATEST_UPGRADED_VERSION_CODE_KEY, 0);
    }

    final class UpgradeJob implements Runnable {

        private final int mOldVersion;
        private final int mNewVersion;

        UpgradeJob(int oldVersion) {
            // New version is fixed at 2, the same value checked in upgradeAppDataIfNeeded.
            this(oldVersion, 2);
        }

        private UpgradeJob(final int oldVersion, final int newVersion) {
            this.mOldVersion = oldVersion;
            this.mNewVersion = newVersion;
        }

        @Override
        public final void run() {
            if (DEBUG) {
                LogUtil.d("Start task to upgrade app data");
            }
            // A failing listener is reported and the loop continues, so one failure does not block
            // the others or the version bump.
            for (OnUpgradeListener listener : mOnUpgradeListeners) {
                try {
                    listener.onUpgrade(mOldVersion);
                } catch (Exception e) {
                    ErrorUtil.handleTerminalCheckedException(
                            "Upgrade failed for particular listener", e);
                }
            }

            // Stored only after all listeners ran; a process death before this line reruns the
            // whole upgrade next launch.
            mPreferences.edit().putInt(LATEST_UPGRADED_VERSION_CODE_KEY, mNewVersion).apply();
            // Listeners are one-shot; later upgrades need them registered again.
            mOnUpgradeListeners.clear();
        }
    }
}
