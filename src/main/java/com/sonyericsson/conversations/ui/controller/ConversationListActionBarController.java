/*
 * Sets up the action bar for the conversation list: a home icon without an up arrow, no title, and
 * a full-size custom title view inflated from a layout. initActionBar runs the inherited setup
 * first and then applies this setup. updateActionBar can run again at any time and applies it
 * again; it does nothing while the inherited action bar field is null. Search mode only turns on
 * the up affordance and the home button.
 */
package com.sonyericsson.conversations.ui.controller;

import android.app.ActionBar;
import android.app.Activity;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.sonyericsson.conversations.R;

public class ConversationListActionBarController extends ActionBarController {
    private TextView mTitleView;

    public ConversationListActionBarController(Activity activity) {
        super(activity);
    }

    @Override
    public void initActionBar() {
        super.initActionBar();
        updateActionBar();
    }

    @Override
    public void updateActionBar() {
        super.updateActionBar();
        if (null != mActionBar) {
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
            mActionBar.setDisplayHomeAsUpEnabled(false);
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setHomeButtonEnabled(false);
            mActionBar.setDisplayUseLogoEnabled(false);
            mActionBar.setIcon(R.drawable.conv_application_launcher);
            // The title view is inflated once and reused on later updates, so repeated calls keep
            // a single view instance.
            if (null == mTitleView) {
                mTitleView = (TextView)mActivity.getLayoutInflater().inflate(
                        R.layout.semc_conversationlist_title, null);
            }
            mActionBar.setCustomView(mTitleView, new ActionBar.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void updateSearchMode() {
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
        }
    }
}
