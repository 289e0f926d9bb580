/*
 * Drives the settings screen in its two-pane layout, with the settings list on the left and one
 * detail fragment on the right chosen from the intent's "extra" string. onCreate and onNewIntent
 * pass that string to displaySettingsDetailFragment, which calls one of three show/hide methods.
 * Each of those methods clears settings_detail_container before swapping its own fragment in. The
 * settings fragment callback maps the same strings to a pane type name. While the template
 * fragment deletes several templates, a gray layer tagged DIM_LAYER_TAG covers the left pane and
 * is later removed by that tag.
 */
package com.sonyericsson.conversations.ui.controller;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.NotificationSettingsFragment;
import com.sonyericsson.conversations.ui.SettingsActivity;
import com.sonyericsson.conversations.ui.SettingsFragment;
import com.sonyericsson.conversations.ui.SimMessageListFragment;
import com.sonyericsson.conversations.ui.setting.template.TextTemplateFragment;

public class SettingsTwoPaneController extends SettingsController {
    private static final String TAG = SettingsTwoPaneController.class.getSimpleName();

    /**
     * Set on every dim layer so onFinishDeleteTextTemplate can find it again with findViewWithTag
     * instead of holding a reference.
     */
    private static final String DIM_LAYER_TAG = "DIM_LAYER_TAG";

    /**
     * Created lazily when the notification pane is shown and set back to null after removal, so
     * the next show builds a fresh instance.
     */
    NotificationSettingsFragment mNotificationFragment = null;

    /**
     * Same lifecycle as mNotificationFragment: built on show, dropped after removal.
     */
    SimMessageListFragment mSimMessageListFragment = null;

    /**
     * Same lifecycle as the other detail fragments; it also owns mTextTemplateFragmentCallback
     * while it is shown.
     */
    TextTemplateFragment mTextTemplateFragment = null;

    /**
     * Attached to the template fragment each time it is shown and detached when it is hidden; dims
     * the left list area for the length of a multi-delete.
     */
    TextTemplateFragment.TextTemplateFragmentCallback mTextTemplateFragmentCallback =
            new TextTemplateFragment.TextTemplateFragmentCallback() {
                @Override
                public void onStartDeleteSeveralTextTemplates() {
                    RelativeLayout leftView = (RelativeLayout) mActivity
                            .findViewById(R.id.settings_list_content_area);
                    // Each start call adds a new layer; its touch listener swallows every touch,
                    // so the list cannot be used while deletion runs.
                    leftView.addView(getDimLayer(mActivity));
                }

                @Override
                public void onFinishDeleteTextTemplate() {
                    RelativeLayout leftView = (RelativeLayout) mActivity
                            .findViewById(R.id.settings_list_content_area);
                    // The layer is found by its tag, not by a stored reference.
                    View convListDimLayer = leftView.findViewWithTag(DIM_LAYER_TAG);
                    leftView.removeView(convListDimLayer);
                }
            };

    SettingsFragment.SettingsFragmentCallback mSettingsFragmentCallback =
            new SettingsFragment.SettingsFragmentCallback() {
        @Override
        public String getRightPaneType() {
            String extra = mActivity.getIntent().getStringExtra("extra");
            if (TextUtils.equals(extra,
                    "com.sonyericsson.conversations.ui.DISPLAY_NOTIFICATION_SETTINGS")) {
                return "NotificationPane";
            } else if (TextUtils.equals(extra,
                    "com.sonyericsson.conversations.ui.DISPLAY_SIM_MESSAGE_SETTINGS")) {
                return "SimPane";
            } else if (TextUtils.equals(extra,
                    "com.sonyericsson.conversations.ui.DISPLAY_TEMPLATE_MESSAGE_SETTINGS")) {
                return "TemplatePane";
            }
            return "NotificationPane";
        }
    };

    /**
     * Constructor.
     *
     * @param activity the SettingsActivity.
     */
    public SettingsTwoPaneController(SettingsActivity activity) {
        super(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the superclass setup, so the right pane is filled from the launching intent
        // before the background and pane ratio are adjusted.
        displaySettingsDetailFragment(mActivity.getIntent());
        setBackground();
        mActivity.adjustRatioOf2Panes();
    }

    private void setBackground() {
        View leftPane = mActivity.findViewById(R.id.settings_list_content_area);
        if (leftPane != null) {
            leftPane.setBackgroundResource(R.drawable.conv_list_bg);
        }
    }

    @Override
    protected void removeFragments() {
        // All three detail fragments are removed before the superclass removal; each hide call
        // does nothing when its fragment is not added.
        setNotificationFragmentVisibility(false);
        setSimMessageFragmentVisibility(false);
        setTextTemplateFragmentVisibility(false);
        super.removeFragments();
    }

    /**
     * A null or unknown extra falls through to the default branch, which shows notification
     * settings.
     */
    private void displaySettingsDetailFragment(Intent intent) {
        String extra = intent.getStringExtra("extra");
        if (TextUtils.equals(extra,
                "com.sonyericsson.conversations.ui.DISPLAY_NOTIFICATION_SETTINGS")) {
            setNotificationFragmentVisibility(true);
        } else if (TextUtils.equals(extra,
                "com.sonyericsson.conversations.ui.DISPLAY_SIM_MESSAGE_SETTINGS")) {
            setSimMessageFragmentVisibility(true);
        } else if (TextUtils.equals(extra,
                "com.sonyericsson.conversations.ui.DISPLAY_TEMPLATE_MESSAGE_SETTINGS")) {
            setTextTemplateFragmentVisibility(true);
        } else {
            displayDefaultDetailFragment();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String previousExtra = mActivity.getIntent().getStringExtra("extra");
        String extra = intent.getStringExtra("extra");
        // Redisplays only when the extra changed or one side is empty. For example, a SIM extra
        // followed by the same SIM extra keeps the current fragment, while two empty extras still
        // redisplay the default pane.
        if (TextUtils.isEmpty(previousExtra) || TextUtils.isEmpty(extra)
                || !previousExtra.equals(extra)) {
            displaySettingsDetailFragment(intent);
        }
        // Stored last so the next onNewIntent comparison and getRightPaneType read the new extra.
        mActivity.setIntent(intent);
    }

    private void displayDefaultDetailFragment() {
        setNotificationFragmentVisibility(true);
    }

    @Override
    protected void initSettingsFragment() {
        // The callback is attached only if the superclass has already created mSettingsFragment.
        if (mSettingsFragment != null) {
            mSettingsFragment.setCallback(mSettingsFragmentCallback);
        }
    }

    /**
     * On show: the fragment is created if needed, the container is cleared synchronously, and the
     * fragment is swapped in with a commit that runs later. On hide: the fragment is removed only
     * if it is added, the removal is forced to run now, and the reference is dropped.
     */
    protected void setNotificationFragmentVisibility(boolean isShow) {
        if (isShow) {
            if (null == mNotificationFragment) {
                mNotificationFragment = new NotificationSettingsFragment();
            }
            // The visibility check stops a shown fragment from being removed and added again on a
            // repeated call.
            if (!mNotificationFragment.isVisible()) {
                removeDetailFragment();
                FragmentTransaction transaction = mFragmentManager.beginTransaction();
                transaction.replace(R.id.settings_detail_container, mNotificationFragment);
                transaction.commit();
            }
        } else if (null != mNotificationFragment && mNotificationFragment.isAdded()) {
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.remove(mNotificationFragment);
            ft.commit();
            // executePendingTransactions finishes the removal before the reference is dropped, so
            // a later show never meets a half-removed instance.
            mFragmentManager.executePendingTransactions();
            mNotificationFragment = null;
        }
    }

    /**
     * Same show/hide pattern as setNotificationFragmentVisibility, applied to the SIM message
     * list.
     */
    protected void setSimMessageFragmentVisibility(boolean isShow) {
        if (isShow) {
            if (null == mSimMessageListFragment) {
                mSimMessageListFragment = new SimMessageListFragment();
            }
            if (!mSimMessageListFragment.isVisible()) {
                removeDetailFragment();
                FragmentTransaction transaction = mFragmentManager.beginTransaction();
                transaction.replace(R.id.settings_detail_container, mSimMessageListFragment);
                transaction.commit();
            }
        } else if (null != mSimMessageListFragment && mSimMessageListFragment.isAdded()) {
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.remove(mSimMessageListFragment);
            ft.commit();
            mFragmentManager.executePendingTransactions();
            mSimMessageListFragment = null;
        }
    }

    private void removeDetailFragment() {
        // Removes whatever fragment sits in the detail container, whichever kind it is, and runs
        // the transaction at once so the container is empty before the caller's replace.
        Fragment fragment = mFragmentManager.findFragmentById(R.id.settings_detail_container);
        if (null != fragment) {
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.remove(fragment);
            ft.commit();
            mFragmentManager.executePendingTransactions();
        }
    }

    /**
     * Same show/hide pattern as the other detail fragments, with the callback attached after
     * commit on show and cleared before the reference is dropped on hide.
     */
    protected void setTextTemplateFragmentVisibility(boolean isShow) {
        if (isShow) {
            if (null == mTextTemplateFragment) {
                mTextTemplateFragment = new TextTemplateFragment();
            }
            if (!mTextTemplateFragment.isVisible()) {
                removeDetailFragment();
                FragmentTransaction transaction = mFragmentManager.beginTransaction();
                transaction.replace(R.id.settings_detail_container, mTextTemplateFragment);
                transaction.commit();
                mTextTemplateFragment.setCallback(mTextTemplateFragmentCallback);
            }
        } else if (null != mTextTemplateFragment && mTextTemplateFragment.isAdded()) {
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.remove(mTextTemplateFragment);
            ft.commit();
            mFragmentManager.executePendingTransactions();
            mTextTemplateFragment.setCallback(null);
            mTextTemplateFragment = null;
        }
    }

    /**
     * Builds a full-size gray view at 0.8 alpha whose touch listener returns true, so touches
     * never reach the views beneath it; the tag lets the view be removed later.
     */
    private View getDimLayer(Context context) {
        View v = new View(context);
        v.setBackgroundColor(Color.GRAY);
        v.setAlpha(0.8f);
        v.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT));
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // returns true means the event is consumed
                return true;
            }
        });
        v.setTag(DIM_LAYER_TAG);
        return v;
    }
}
