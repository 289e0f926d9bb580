package com.sonyericsson.conversations.ui.controller;

import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.sonyericsson.conversations.ui.SettingsActivity;
import com.sonyericsson.conversations.ui.SettingsFragment;

/**
 * SettingsController handles showing and hiding the Settings activity's fragment
 * according user interaction.
 */
public final class SettingsController {

    private FragmentManager mFragmentManager = null;

    public SettingsActivity mActivity = null;

    private SettingsFragment mSettingsFragment = null;

    /**
     * Constructs the settings controller.
     * @param activity The activity that owns this object
     */
    public SettingsController(SettingsActivity activity) {
        mActivity = activity;
        mFragmentManager = mActivity.getFragmentManager();
    }

    /**
     * Handles a request to change the visibility status of the Settings Fragment
     * @param isVisible whether to show or hide the Settings Fragment
     */
    public final void setSettingsFragmentVisibility(boolean isVisible) {

        if (isVisible) {
            // The same fragment instance is reused until it is hidden, at which point it is
            // discarded.
            if (mSettingsFragment == null) {
                mSettingsFragment = new SettingsFragment();
            }

            // Skips the replace step when the fragment is already shown, so no duplicate
            // transaction is queued.
            if (!mSettingsFragment.isVisible()) {
                FragmentTransaction ft = mFragmentManager.beginTransaction();
                ft.replace(android.R.id.content, mSettingsFragment);
                ft.commit();
            }
        } else {
            if (mSettingsFragment != null && mSettingsFragment.isAdded()) {
                FragmentTransaction ft = mFragmentManager.beginTransaction();
                ft.remove(mSettingsFragment);
                ft.commit();
                // The removal runs immediately, so an isAdded check straight after sees the
                // fragment gone.
                mFragmentManager.executePendingTransactions();
                // Dropped so that the next show builds a fresh fragment.
                mSettingsFragment = null;
            }
        }
    }
}
