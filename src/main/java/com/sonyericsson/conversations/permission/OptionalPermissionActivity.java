package com.sonyericsson.conversations.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.velnenor.conversations.debug.LogUtil;

import java.util.ArrayList;

/**
 * Generic activity for requesting any permission.
 * <p/>
 * When receiving intent at onCreate call it checks if the permission(s) are granted. If not,
 * permission(s) will be requested. If all are granted finish is called.
 * <p/>
 * When returning from another activity it uses onResume to check if all permissions are granted,
 * in which case the response is provided and the activity finishes.
 * <p/>
 * If permission(s) has been denied it may use {@link SomcPermissionDialog} to point the user to
 * the app info settings.
 */
public class OptionalPermissionActivity extends Activity implements SomcDialogCallBack {

    /**
     * Permissions taken from the PERMISSION_MESSAGE extra; null when the extra is absent, so every
     * use that iterates it depends on onCreate having found the extra.
     */
    private ArrayList<String> mPermissionStrings;
    /**
     * Defaults to true, matching the default read from the PERMISSION_DIALOG extra in onCreate.
     */
    private boolean mShowAppInfo;

    public OptionalPermissionActivity() {
        mShowAppInfo = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (LogUtil.DEBUG_LOG) {
            LogUtil.d("starting OptionalPermissionActivity");
        }

        Intent intent = getIntent();

        // finish() does not return, so execution continues below with null extras; the null check
        // on mPermissionStrings is what keeps the loop from failing.
        if (!intent.hasExtra(PermissionUtils.PERMISSION_MESSAGE)
                || !intent.hasExtra(PermissionUtils.PERMISSION_DIALOG)) {
            finish();
        }

        mPermissionStrings = intent.getStringArrayListExtra(PermissionUtils.PERMISSION_MESSAGE);
        mShowAppInfo = intent.getBooleanExtra(PermissionUtils.PERMISSION_DIALOG, true);
        ArrayList<String> finalPermissions = new ArrayList<>();

        // Only permissions not yet granted are requested; if all are already granted, the activity
        // finishes without calling PermissionUtils.onPermissionResponse.
        if (mPermissionStrings != null) {
            for (String perm : mPermissionStrings) {
                if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                    finalPermissions.add(perm);
                }
            }
        }

        if (finalPermissions.isEmpty()) {
            finish();
        } else {
            String[] request = new String[finalPermissions.size()];
            request = finalPermissions.toArray(request);
            requestPermissions(request, PermissionUtils.REQUEST_INTERACTIVE_PERMISSION);
        }
    }

    /**
     * Called after a new Intent has been received for this activity. Starts a new instance with
     * the extras of the new intent and finishes the current one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // A relaunch replaces this instance so the new extras go through onCreate's checks; the
        // pending request of the current instance is dropped by finish().
        Bundle bundle = intent.getExtras();
        Intent newIntent = new Intent(this, OptionalPermissionActivity.class);
        newIntent.putExtras(bundle);
        startActivity(newIntent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Catches grants made outside the dialog, such as from app info settings, and reports
        // success. hasPermissions iterates the list, so a null mPermissionStrings fails here.
        if (PermissionUtils.hasPermissions(this, mPermissionStrings)) {
            PermissionUtils.onPermissionResponse(true);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        if (requestCode == PermissionUtils.REQUEST_INTERACTIVE_PERMISSION) {
            boolean shouldAppInfoBeShown = false;

            // After a denial with "don't ask again", the rationale flag is false for that
            // permission. True for any permission means the user can still be asked again in-app,
            // so the app info popup is skipped.
            for (String currentPerm : mPermissionStrings) {
                if (shouldShowRequestPermissionRationale(currentPerm)) {
                    shouldAppInfoBeShown = true;
                }
            }
            //response has been received
            if (grantResults.length <= 0) {
                //cancelled
                return;
            } else if (permissions.length == 1) {
                //single response
                int grantResult = grantResults[0];

                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    //user accepted
                    PermissionUtils.onPermissionResponse(true);
                    finish();
                } else if (shouldAppInfoBeShown || !mShowAppInfo) {
                    PermissionUtils.onPermissionResponse(false);
                    finish();
                } else {
                    // The denial is reported before the popup, so the callback is already cleared
                    // when the user chooses continue or cancel.
                    PermissionUtils.onPermissionResponse(false);
                    showSomcPermissionsRationalePopup();
                }
            } else if (permissions.length > 1) {
                // multiple
                int grantedPermissionsCount = 0;
                // Partial grants count as failure: only when every result is granted is true
                // reported.
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        grantedPermissionsCount++;
                    }
                }

                if (grantedPermissionsCount == permissions.length) {
                    //user accepted ALL
                    PermissionUtils.onPermissionResponse(true);
                    finish();

                } else if (shouldAppInfoBeShown || !mShowAppInfo) {
                    PermissionUtils.onPermissionResponse(false);
                    finish();
                } else {
                    PermissionUtils.onPermissionResponse(false);
                    showSomcPermissionsRationalePopup();
                }
            }
        }
    }

    private void showSomcPermissionsRationalePopup() {
        ArrayList<CharSequence> permissionMessages = new ArrayList<>();

        // The raw permission names are passed; SomcPermissionDialog receives them as CharSequence.
        permissionMessages.addAll(mPermissionStrings);

        SomcPermissionDialog dialog = SomcPermissionDialog
                .newInstance(permissionMessages, SomcPermissionDialog.SomcDialogType.APP_INFO_DIALOG);
        dialog.mDialogCallback = this;
        dialog.show(getFragmentManager(), "optional_permission_app_info_dialog");
    }

    /**
     * Ok is only sent by the rationale dialog, which this activity never shows.
     */
    @Override
    public final void onOkClicked() {
        // nothing
    }

    @Override
    public final void onCancelClicked() {
        finish();
    }

    @Override
    public final void onContinueClicked() {
        PermissionUtils.startAppInfoSettingsActivity(this);
        finish();
    }
}
