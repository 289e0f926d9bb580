/*
 * Shows an attachment pile in a second PileView that works on the adapter and master PileView the
 * launching screen put into SharedPileDataPool under keys passed as intent extras. The slave pile
 * takes its collapsed bounds from shared preferences and follows later changes to them. State
 * numbers reported back by the slave pile switch item labels, delete buttons, window dimming,
 * master visibility and finishing, while the master pile is hidden once the slave first draws and
 * shown again on the way out. The slave's state is carried across configuration changes as a
 * retained Integer.
 */
package com.sonyericsson.conversations.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.android.mms.model.MediaModel;
import com.sonyericsson.conversations.R;

import java.util.Locale;

/**
 * An Activity that displays a {@link PileView} in expanded mode, or in other words in an
 * un-scrolled state that displays all thumbnails at the same time.
 */
public class ExpandedPileViewActivity extends Activity implements PileViewListener {

    protected static final String TAG = "ExpandedPileViewActivity";

    /**
     * Owned by the launching screen and looked up from the pool; this activity only toggles its
     * visibility.
     */
    private PileView mMasterPileView;
    private PileView mSlavePileView; // has the stack expanded (seen to the user)
    /**
     * Taken from the shared pool rather than created here, so deletions made in this activity go
     * to that shared instance.
     */
    private MessageContentAdapter mContentAdapter;

    /**
     * Locale at creation, compared with each new configuration's locale to detect a language
     * change.
     */
    private Locale mOriginLocale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mOriginLocale = getResources().getConfiguration().locale;

        // Fetch our contents:
        Intent intent = getIntent();
        // The extras are pool keys, not the objects themselves; -1 is used when an extra is
        // absent.
        long messageAdapterKey = intent.getLongExtra(
                "message_content_adapter", -1);
        long masterPileKey = intent.getLongExtra(
                "master_pile_view", -1);
        mContentAdapter = SharedPileDataPool.getMessageContentAdapter(messageAdapterKey);
        mMasterPileView = SharedPileDataPool.getMasterPileView(masterPileKey);

        // Returning before setContentView leaves mSlavePileView null, which is why onDestroy
        // checks it.
        if (mContentAdapter == null || mMasterPileView == null) {
            Log.w(TAG, "Failed to get adapter or master pileview! Adapter key: "
                    + messageAdapterKey + ", Adapter: " + mContentAdapter + ". Pile key: "
                    + masterPileKey + ", Pile: " + mMasterPileView);
            finish();
            return;
        }

        // The window feature must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.semc_conversation_attachmentpile_expanded);

        // Initialize our pileview:
        mSlavePileView = (PileView)findViewById(R.id.conversation_attachment_slavepile);
        mSlavePileView.setPileViewExpansionlistener(this);
        // Bounds are set once now, and the listener registered next reapplies them whenever the
        // preference file changes.
        mSlavePileView.setCollapsedBounds(readCollapsedBoundsFromSharedPrefs());
        registerCollapsedBoundsListener();
        mSlavePileView.setGravity(Gravity.CENTER);
        mSlavePileView.setAdapter(mContentAdapter); // shared content adapter

        // Setup callbacks to handle delete and close clicks
        mSlavePileView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click deletes only when it lands on an item whose remove button is pressed and
                // whose tag is a MediaModel.
                if (view instanceof PileViewItem) {
                    PileViewItem item = (PileViewItem)view;
                    if (item.removeButtonIsBeingPressed()) {
                        Object tag = view.getTag();
                        if (tag instanceof MediaModel) {
                            mContentAdapter.deleteItem((MediaModel)tag);
                        }
                    }
                }
                // The empty check runs only for position 0, e.g. deleting the single remaining
                // item at position 0 leaves getCount() at 0 and finishes.
                if (position == 0) { // close when there are no items left
                    if (mContentAdapter.getCount() == 0) {
                        finish();
                    }
                }
            }
        });

        // After a configuration change this is the slave state returned by
        // onRetainNonConfigurationInstance; 40 and above exit, while a lower value such as 30 is
        // set directly without running expand again.
        Integer lastState = (Integer)getLastNonConfigurationInstance();
        if (lastState != null) {
            if (lastState >= 40) {
                // The previous state cannot be restored
                abortFlowAndExit();
            } else {
                // Restore the state from before the configuration change
                mSlavePileView.setState(lastState);
            }
        } else {
            // A "fresh" launch of the activity (not an orientation rotation etc.)
            mSlavePileView.expand();
        }
    }

    @Override
    protected void onPause() {
        // At state 10 or lower the master pile is made visible before pausing; at 30, for example,
        // it is left as is.
        if (mSlavePileView.getState() <= 10) {
            mMasterPileView.setVisibility(View.VISIBLE);
        }
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        if (mSlavePileView != null) {
            mSlavePileView.setAdapter(null); // detach so that unused items are OK for GC
        }
        super.onDestroy();
    }

    @Override
    public boolean onSearchRequested() {
        return false; // don't activate search
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;

        // Back never reaches super: in state 30 it collapses the pile, in any other state it shows
        // the master pile and finishes, and it returns false either way.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            {
                if (mSlavePileView.getState() == 30) {
                    mSlavePileView.collapse();
                } else {
                    abortFlowAndExit();
                }
                return false;
            }
        }

        // Keys other than back go to the default Activity handling.
        if (!consumed) {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Keeps the state of the pile view across configuration changes.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // The Integer returned here is what getLastNonConfigurationInstance yields in the
        // recreated activity's onCreate.
        super.onRetainNonConfigurationInstance();
        return mSlavePileView.getState();
    }

/* ====================================================================== *
 * PileViewListener callback implementation                               *
 * ---------------------------------------------------------------------- */

    @Override
    public void onPileViewStateSet(int state) {
        // States with no case here, such as 40, change nothing; 10 and 20 turn labels and delete
        // buttons on, and 50 turns them off and removes the dim set by 30.
        switch (state) {
            case 10:
            case 20:
                mContentAdapter.setTextLabelEnabled(true);
                mContentAdapter.setDeleteButtonEnabled(true);
                break;
            case 30:
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                getWindow().setDimAmount(0.8f);
                break;
            case 50:
                mContentAdapter.setTextLabelEnabled(false);
                mContentAdapter.setDeleteButtonEnabled(false);
                getWindow().setFlags(0,
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                getWindow().setDimAmount(1f);
                break;
            case 60:
                mMasterPileView.setVisibility(View.VISIBLE);
                break;
            case 70:
                Runnable finisher = new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                };
                // finish is posted to the slave view's queue instead of called inside the
                // callback, so it runs after the pile view has finished setting its state.
                mSlavePileView.post(finisher);
                break;
        }

    }

    @Override
    public void onPileDrawnForTheFirstTime(PileView pv) {

        // Hiding the master only after the slave has drawn keeps the master on screen until the
        // slave shows something; other pile views are ignored.
        if (pv == mSlavePileView) {
            mMasterPileView.setVisibility(View.INVISIBLE);
        }
    }
/* ---------------------------------------------------------------------- *
 * END: PileViewListener callback implementation                          *
 * ====================================================================== */

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only a locale change ends the activity; other configuration changes delivered here leave
        // it running.
        super.onConfigurationChanged(newConfig);

        // Language changed, simply finish
        if (!mOriginLocale.equals(newConfig.locale)) {
            finish();
        }
    }

    /**
     * @return the collapsed bounds for the slave pileview corresponding to the bounds read for the
     *         master pileview earlier.
     */
    private int[] readCollapsedBoundsFromSharedPrefs() {
        // Same preference file that the change listener watches; a bound not yet stored comes back
        // as -1, so an empty file gives {-1, -1, -1, -1}.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                "PileView_location", Activity.MODE_PRIVATE);

        int[] bounds = {
                prefs.getInt("bounds_left", -1),
                prefs.getInt("bounds_top", -1),
                prefs.getInt("bounds_right", -1),
                prefs.getInt("bounds_bottom", -1)
        };

        return bounds;
    }

    /**
     * Register a callback to read the updated preferences and then apply them.
     */
    private void registerCollapsedBoundsListener() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                "PileView_location", Activity.MODE_PRIVATE);
        // A change to any key in the file rereads all four bounds, not only the changed one.
        prefs.registerOnSharedPreferenceChangeListener(
                new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                mSlavePileView.setCollapsedBounds(readCollapsedBoundsFromSharedPrefs());
            }

        });
    }

    /**
     * Makes the master pile visible again before finishing, for exits that skip the pile's own
     * closing states.
     */
    private void abortFlowAndExit() {
        mMasterPileView.setVisibility(View.VISIBLE);
        finish();
    }
}
