/*
 * Hosts the SIM message list for one SIM slot. The slot index read from the launching intent is
 * kept in mSimCardSlotIndex, and SimMessageListFragment reads that field directly to pick its
 * notification and query URI. A new intent updates the slot and restarts the fragment's load.
 * Arrow keys hand focus to the fragment's list, and the home button closes the activity.
 */
package com.sonyericsson.conversations.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.sonyericsson.conversations.util.SubscriptionUtil;
import com.sonyericsson.conversations.util.ThemeUtil;

/**
 * Activity to show SIM messages.
 */
public class SimMessagesActivity extends Activity {
    /**
     * Set from the intent in onCreate and onNewIntent; 1 means the second SIM and any other value
     * means the first.
     */
    int mSimCardSlotIndex;

    @Override
    @SuppressLint("MissingPermission")
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SubscriptionUtil subscriptionUtil = SubscriptionUtil.getInstance();
        mSimCardSlotIndex = subscriptionUtil.getSlotIndexFromIntent(getIntent());
        // The title names the SIM only on multi-SIM devices; otherwise the default title stays.
        if (subscriptionUtil.isMultiSimDevice()) {
            setTitle((mSimCardSlotIndex == 1) ?
                    com.sonyericsson.conversations.R.string.conversations_strings_settings_sim2_messages_txt :
                    com.sonyericsson.conversations.R.string.conversations_strings_settings_sim1_messages_txt);
        }

        // The slot index is already set here, before the layout containing the list fragment is
        // inflated.
        setContentView(com.sonyericsson.conversations.R.layout.semc_sim_activity);
        ThemeUtil.setLightNavigationBar(this, getWindow().getDecorView());
    }

    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP: {
                // Up or down moves focus onto the fragment's list when it exists; the key is still
                // passed to super afterwards.
                SimMessageListFragment fragment =
                    (SimMessageListFragment) getFragmentManager()
                            .findFragmentById(com.sonyericsson.conversations.R.id.sim_message_list_fragment);
                if (fragment != null && fragment.mSimList != null) {
                    fragment.mSimList.requestFocus();
                }
                break;
            }
            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected final void onNewIntent(final Intent intent) {
        SubscriptionUtil subscriptionUtil = SubscriptionUtil.getInstance();
        // Slot and intent are updated before init, so the fragment sees the new slot; for example,
        // switching to slot 1 clears the second SIM's full notification and queries the second
        // SIM.
        mSimCardSlotIndex = subscriptionUtil.getSlotIndexFromIntent(intent);
        setIntent(intent);
        SimMessageListFragment fragment =
            (SimMessageListFragment) getFragmentManager()
                    .findFragmentById(com.sonyericsson.conversations.R.id.sim_message_list_fragment);
        if (fragment != null) {
            fragment.init();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Home finishes the activity; any other item is reported as unhandled.
            case android.R.id.home:
                finish();
                return true;
            default:
                return false;
        }
    }

}
