package com.sonyericsson.conversations.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import com.sonyericsson.conversations.permission.PermissionControllerActivity;
import com.sonyericsson.conversations.permission.PermissionUtils;
import com.sonyericsson.conversations.ui.controller.SettingsController;
import com.sonyericsson.conversations.util.ThemeUtil;

public class SettingsActivity
        extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Must be set before super.onCreate so the theme applies to the window.
        if (ThemeUtil.isNightMode(this)) {
            setTheme(android.R.style.Theme_DeviceDefault_Settings);
        }
        super.onCreate(savedInstanceState);
        // When problems regarding permissions are present, we need to investigate
        boolean investigatePermissions = false;
        // Verify that mandatory permissions are present
        if (!PermissionUtils.hasMandatoryPermissions(this)) {
            // Start the permission controller activity
            startActivity(getIntent().setClass(this, PermissionControllerActivity.class));
            investigatePermissions = true;
        }

        // If mandatory permissions are not here investigate and finish
        if (investigatePermissions) {
            finish();
            return;
        }
        SettingsController controller = new SettingsController(this);
        // After recreation the fragments are restored by the system. They are removed first so
        // they are not added twice.
        if (savedInstanceState != null) {
            // Remove the existing fragments before showing them again.
            controller.setSettingsFragmentVisibility(false);
        }
        // Enable the action bar to show the back arrow
        ActionBar actionBar = controller.mActivity.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(
                    ActionBar.DISPLAY_USE_LOGO |
                            ActionBar.DISPLAY_SHOW_HOME |
                            ActionBar.DISPLAY_HOME_AS_UP |
                            ActionBar.DISPLAY_SHOW_TITLE);
        }
        controller.setSettingsFragmentVisibility(true);
        ThemeUtil.setLightNavigationBar(this, getWindow().getDecorView());
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean hasConsumed = false;
        switch (item.getItemId()) {
            // The up arrow only closes this screen. It does not navigate to a parent activity.
            case android.R.id.home:
                finish();
                hasConsumed = true;
                break;
            default:
                break;
        }
        return hasConsumed;
    }
}
