/*
 * Collects the mandatory permissions that are still missing, then either requests them at once or
 * first shows a rationale dialog whose OK button starts the request. When the system answers,
 * granted permissions are removed from mPermissionList, and if any were denied an app-info dialog
 * lets the user go to settings (Continue) or give up (Cancel). Once every mandatory permission is
 * held, the activity finishes, initialises the app and forwards its own launch intent to the
 * activity chosen by the "return-activity" extra.
 */
package com.sonyericsson.conversations.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.permission.SomcPermissionDialog.SomcDialogType;
import com.sonyericsson.conversations.ui.ConversationListActivity;
import com.sonyericsson.conversations.ui.ShareMediaActivity;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.conversations.debug.LogUtil;

import java.util.ArrayList;

/**
 * PermissionController activity used to collect all needed mandatory permissions
 */
public class PermissionControllerActivity extends Activity implements SomcDialogCallBack {

    /**
     * Names of mandatory permissions not yet granted, typed as CharSequence so the list can go
     * straight to the dialog; every element is a String, so casting back is valid. Shrinks as
     * grants arrive.
     */
    private ArrayList<CharSequence> mPermissionList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (LogUtil.DEBUG_LOG) {
            LogUtil.d("starting PermissionControllerActivity");
        }
        mPermissionList = PermissionUtils.getMissingMandatoryPermissions(this);

        if (mPermissionList.isEmpty()) {
            finish();
        } else {
            ArrayList<CharSequence> permissionRationales = new ArrayList<>();
            for (CharSequence permMessage : mPermissionList) {
                // True for a permission the user has already denied, so the rationale is shown
                // first and the request waits for onOkClicked.
                if (shouldShowRequestPermissionRationale((String)permMessage)) {
                    permissionRationales.add(permMessage);
                }
            }
            if (permissionRationales.isEmpty()) {
                requestPermissions();
            } else {
                showSomcPermissionsPopup(permissionRationales, SomcDialogType.RATIONALE_DIALOG,
                        "controllerActivity_rationale_dialog");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Handles the return from the app info settings screen, where the user may have granted
        // everything without another request.
        if (PermissionUtils.hasMandatoryPermissions(this)) {
            finish();
            initAndStartActivity();
        }
    }

    private void requestPermissions() {
        // requestPermissions needs an array, so the list is copied in its current order.
        String[] permissions = new String[mPermissionList.size()];
        for (int i = 0; i < mPermissionList.size(); i++) {
            permissions[i] = (String)mPermissionList.get(i);
        }
        requestPermissions(permissions, PermissionUtils.REQUEST_MANDATORY_PERMISSIONS);
    }

    private void showSomcPermissionsPopup(ArrayList<CharSequence> permissionMessages,
            SomcDialogType dialogType, String tag) {
        SomcPermissionDialog dialog = SomcPermissionDialog.newInstance(permissionMessages,
                dialogType);
        dialog.mDialogCallback = this;
        dialog.show(getFragmentManager(), tag);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        if (requestCode == PermissionUtils.REQUEST_MANDATORY_PERMISSIONS) {
            // Drop the granted permissions; if any were denied, point the user
            // to the app info settings for the remaining ones.
            boolean deniedPermissions = false;

            for (int i = 0; i < permissions.length; i++) {
                // grantResults matches permissions index by index. If the request was cancelled,
                // both arrays are empty, nothing counts as denied and the check at the end
                // decides.
                boolean permissionAccepted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                if (permissionAccepted) {
                    // Removes by string equality. For example, [READ_SMS, READ_CONTACTS] with only
                    // READ_SMS granted leaves [READ_CONTACTS], which the app-info dialog then
                    // lists.
                    mPermissionList.remove(permissions[i]);
                } else {
                    deniedPermissions = true;
                }
            }

            if (deniedPermissions) {
                boolean permissionsPopupShowing = false;

                if (mPermissionList != null && !mPermissionList.isEmpty()) {
                    showSomcPermissionsPopup(mPermissionList, SomcDialogType.APP_INFO_DIALOG,
                            "controllerActivity_app_info_dialog");
                    permissionsPopupShowing = true;
                }

                if (permissionsPopupShowing) {
                    // Keeps the activity open so the dialog's buttons decide what happens next.
                    return;
                }
            }

            // Checks the whole mandatory set again, not only the permissions in this response.
            if (PermissionUtils.hasMandatoryPermissions(this)) {
                finish();
                initAndStartActivity();
            }
        }
    }

    @Override
    public final void onOkClicked() {
        requestPermissions();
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

    /**
     * Reuses the launch intent so its extras and data reach the target activity.
     */
    private void initAndStartActivity() {
        ((ConversationsApp)ConversationsApp.getAppContext()).init();
        Intent intent = this.getIntent();
        // A missing extra (-1) counts as the conversation list. An unknown value is reported
        // through ErrorUtil, but the intent is still started with its class unchanged.
        switch (intent.getIntExtra("return-activity", -1)) {
            case -1:
            case PermissionUtils.CONVERSATION_LIST_ACTIVITY:
                intent.setClass(this, ConversationListActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
                break;
            case PermissionUtils.SHARE_MEDIA_ACTIVITY:
                intent.setClass(this, ShareMediaActivity.class);
                break;
            default:
                ErrorUtil.handleUnsupportedCase("Cannot return to unspecified Activity");
                break;
        }
        this.startActivity(intent);
    }

}
