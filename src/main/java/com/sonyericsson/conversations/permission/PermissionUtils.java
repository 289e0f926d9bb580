package com.sonyericsson.conversations.permission;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.permission.SomcPermissionDialog.SomcDialogType;
import com.sonyericsson.conversations.ui.IntentFactory;
import com.velnenor.conversations.debug.ErrorUtil;

import java.util.ArrayList;

/**
 * Utility class for handling permissions
 */
public final class PermissionUtils {

    // Intent extra with key "return-activity"
    public static final int CONVERSATION_LIST_ACTIVITY = 0;
    /**
     * Values for the "return-activity" extra read by PermissionControllerActivity.
     */
    public static final int SHARE_MEDIA_ACTIVITY = 1;

    public static final String PERMISSION_MESSAGE = "permission_string";
    public static final String PERMISSION_DIALOG = "permission_app_info";

    /**
     * Request codes that OptionalPermissionActivity and PermissionControllerActivity match in
     * onRequestPermissionsResult; they must differ.
     */
    public static final int REQUEST_MANDATORY_PERMISSIONS = 1;
    public static final int REQUEST_INTERACTIVE_PERMISSION = 100;

    // Request code used when opening the write settings permission screen
    public static final int PERMISSION_REQUEST_CODE = 44459;

    /**
     * Only one pending request of each kind; a new request answers the older callback with false
     * before replacing it.
     */
    private static PermissionCallback sPermissionCallback;
    private static PermissionsCallback sPermissionsCallback;

    /**
     * CONVERSATIONS MANDATORY PERMISSIONS
     */
    private static String[] sReqMinimumPermissions = new String[]{
            Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS, Manifest.permission.RECEIVE_MMS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS
    };

    /**
     * Define Different Permissions meaning to User
     */
    public static String getPermissionString(Context context, String permission) {
        // An unknown permission goes to ErrorUtil and, if that returns, yields an empty string.
        StringBuilder sb = new StringBuilder();
        switch (permission) {
            case Manifest.permission.READ_SMS:
            case Manifest.permission.SEND_SMS:
            case Manifest.permission.RECEIVE_SMS:
            case Manifest.permission.RECEIVE_MMS:
                sb.append(getString(context, R.string.conversations_strings_permission_sms));
                break;
            case Manifest.permission.READ_CONTACTS:
            case Manifest.permission.WRITE_CONTACTS:
                sb.append(getString(context, R.string.conversations_strings_permission_contacts));
                break;
            case Manifest.permission.READ_PHONE_STATE:
                sb.append(getString(context, R.string.conversations_strings_permission_phone));
                break;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                sb.append(getString(context, R.string.conversations_strings_permission_location));
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                sb.append(getString(context, R.string.conversations_strings_permission_storage));
                break;
            case Manifest.permission.WRITE_SETTINGS:
                sb.append(getString(context,
                        R.string.conversations_strings_permission_write_settings));
                break;
            case Manifest.permission.CAMERA:
                sb.append(getString(context, R.string.conversations_strings_permission_camera));
                break;
            case Manifest.permission.RECORD_AUDIO:
                sb.append(getString(context,
                        R.string.conversations_strings_permission_record_audio));
                break;
            default:
                ErrorUtil.handleUnsupportedCase("Unsupported permission");
                break;
        }
        return sb.toString();
    }

    /**
     * Definitions of Rationale (why we need the permissions)
     */
    public static String getPermissionRationaleString(Context context, String permission) {
        // Same mapping as getPermissionString but with rationale texts; new permissions must be
        // added to both.
        StringBuilder sb = new StringBuilder();
        switch (permission) {
            case Manifest.permission.READ_SMS:
            case Manifest.permission.SEND_SMS:
            case Manifest.permission.RECEIVE_SMS:
            case Manifest.permission.RECEIVE_MMS:
                sb.append(getString(context,
                        R.string.conversations_strings_permission_sms_rationale));
                break;
            case Manifest.permission.READ_CONTACTS:
            case Manifest.permission.WRITE_CONTACTS:
                sb.append(getString(context,
                        R.string.conversations_strings_permission_contacts_rationale));
                break;
            case Manifest.permission.READ_PHONE_STATE:
                sb.append(getString(context,
                        R.string.conversations_strings_permission_phone_rationale));
                break;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                sb.append(getString(context,
                        R.string.conversations_strings_permission_location_rationale));
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                sb.append(getString(context,
                        R.string.conversations_strings_permission_storage_rationale));
                break;
            case Manifest.permission.CAMERA:
                sb.append(getString(context,
                        R.string.conversations_strings_permission_camera_rationale));
                break;
            case Manifest.permission.WRITE_SETTINGS:
                sb.append(getString(context,
                        R.string.conversations_strings_permission_write_settings_rationale));
                break;
            case Manifest.permission.RECORD_AUDIO:
                sb.append(getString(context,
                        R.string.conversations_strings_permission_record_audio_rationale));
                break;
            default:
                ErrorUtil.handleUnsupportedCase("Unsupported permission " +permission);
                break;
        }
        return sb.toString();
    }

    private static String getString(Context context, int id) {
        return context.getResources().getString(id);
    }

    /**
     * Verify that app has been granted mandatory permissions
     * @param context is the application context to be tested
     * @return true if all mandatory permissions are granted.
     */
    public static boolean hasMandatoryPermissions(Context context) {
        // Fails on the first missing permission; the list below must stay in step with
        // getMissingMandatoryPermissions.
        for (String perm : sReqMinimumPermissions) {
            if (!PermissionUtils.hasPermission(context, perm)) {
                return false;
            }
        }
        return true;
    }

    public static void startAppInfoSettingsActivity(Context context) {
        Intent intent = IntentFactory.getFactory().getAppInfoSettingsIntent(context);
        context.startActivity(intent);
    }

    public static ArrayList<CharSequence> getMissingMandatoryPermissions(Context context) {
        ArrayList<CharSequence> permissionList = new ArrayList<>();
        // Keeps the order of sReqMinimumPermissions, which sets the order of the system request
        // and the dialog entries.
        for (String s : sReqMinimumPermissions) {
            if (!hasPermission(context, s)) {
                permissionList.add(s);
            }
        }
        return permissionList;
    }

    /**
     * Verify that application has been granted specific permission
     *
     * @param context    is the application context to be tested
     * @param permission The String identification of the permission
     * @return true if permission is granted
     */
    public static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Verify that application has been granted all permissions in Arraylist
     *
     * @param context     is the application context to be tested
     * @param permissions The ArrayList containing the permissions to be checked
     *
     * @return true if all permissions are granted
     */
    public static boolean hasPermissions(Context context, ArrayList<String> permissions) {
        // An empty list yields true.
        for (String perm : permissions) {
            if (!hasPermission(context, perm)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Start activity that request the input permission
     *
     * @param context    is application context
     * @param permission is a simple string representation of the requested permission
     * @param callback   is to be notified after the user has answered to the request
     */
    public static void handleOptionalPermissionRequest(Context context, String permission,
            PermissionCallback callback) {
        handleOptionalPermissionRequest(context, permission, callback, true);
    }


    /**
     * Start activity that request the input permission
     *
     * @param context          is application context.
     * @param permission       is a simple string representation of the requested permission
     * @param callback         is to be notified after the user has answered to the request
     * @param showAppInfoPopup if we should show app popup in case of failed denied request
     */
    public static void handleOptionalPermissionRequest(Context context, String permission,
            PermissionCallback callback, boolean showAppInfoPopup) {
        if (sPermissionCallback != null) {
            // if there is a previous callback, there is a previous request done by another
            // part in the app and that has not been returned yet
            sPermissionCallback.onPermissionResponse(false);
        }

        sPermissionCallback = callback;

        // Wrapped in a list because OptionalPermissionActivity reads the extra as a string list.
        ArrayList<String> permissionList = new ArrayList<>();
        permissionList.add(permission);

        Intent intent = new Intent(context, OptionalPermissionActivity.class);

        intent.putExtra(PERMISSION_MESSAGE, permissionList);
        intent.putExtra(PermissionUtils.PERMISSION_DIALOG, showAppInfoPopup);
        context.startActivity(intent);
    }

    /**
     * Notifies and clears both callbacks, so one response also completes a pending request of the
     * other kind.
     */
    public static void onPermissionResponse(boolean success) {
        if (sPermissionCallback != null) {
            sPermissionCallback.onPermissionResponse(success);
            sPermissionCallback = null;

        }

        if (sPermissionsCallback != null) {
            sPermissionsCallback.onMultiplePermissionsResponse(success);
            sPermissionsCallback = null;
        }
    }

    /**
     * Grant persistable permission for document
     * @param intent the intent holding the document uri
     * @param activity The activity used as callback
     */
    public static void grantPersistablePermissionForDocumentUri(Intent intent, Activity activity) {
        if (intent == null) {
            return;
        }
        Uri result = intent.getData();

        // Only the read grant is kept from the incoming flags; if that bit is unset, takeFlags is
        // 0.
        int takeFlags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // A SecurityException is thrown when the URI grant cannot be persisted; it is ignored
            // and the URI stays usable only temporarily.
            activity.getContentResolver().takePersistableUriPermission(result, takeFlags);
        } catch (SecurityException e) {
            // IF intent does not have TAKE_PERSISTABLE_FLAG and its not allowed to take persist
            // permission
        }
    }

    /**
     * Checks if the current application is allowed to write system settings.
     *
     * @param context is the application context
     * @return Returns true if the current application is allowed to write to system settings.
     */
    public static boolean canWriteSystemSettings(Context context) {
        return Settings.System.canWrite(context);
    }

    /**
     * Shows dialog to explain why WRITE_SETTINGS should be granted
     * @param activity the activity on which to show the dialog
     */
    public static void showWriteSettingsInfoDialog(final Activity activity) {
        ArrayList<CharSequence> writeSettings = new ArrayList<CharSequence>();
        writeSettings.add(Manifest.permission.WRITE_SETTINGS);

        FragmentTransaction fragmentTransaction =
                activity.getFragmentManager().beginTransaction();
        final SomcPermissionDialog dialog = SomcPermissionDialog
                .newInstance(writeSettings, SomcDialogType.WRITE_SETTINGS_INFO_DIALOG);
        dialog.mDialogCallback = new SomcDialogCallBack() {

            @Override
            public final void onOkClicked() {
            }

            @Override
            public final void onCancelClicked() {

            }

            @Override
            public final void onContinueClicked() {
                Intent intent = IntentFactory.getFactory()
                        .getWriteSettingsPermissionIntent(activity);
                // Result comes back to the given activity under PERMISSION_REQUEST_CODE, where
                // canWriteSystemSettings can recheck.
                activity.startActivityForResult(intent, PermissionUtils.PERMISSION_REQUEST_CODE);
                dialog.dismiss();
            }
        };


        // commitAllowingStateLoss lets the dialog be added after the activity state is saved, but
        // it may then be lost.
        fragmentTransaction.add(dialog, "write_settings_info_dialog");
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Callback for a permission response for a single permission.
     */
    public interface PermissionCallback {

        /**
         * Called on a permission response from the user.
         *
         * @param result True if the permission was granted, false otherwise.
         */
        void onPermissionResponse(boolean result);
    }

    /**
     * Callback for permission response on multiple permission.
     */
    public interface PermissionsCallback {

        /**
         * Called on a response for the permissions list.
         * @param result True if the permissions were granted, false otherwise.
         */
        void onMultiplePermissionsResponse(boolean result);
    }

    /**
     * This function can be used to request multiple permissions.
     * You can just register with a
     * {@link PermissionsCallback} to listen for the response.
     *
     * @param context          the context.
     * @param permissions      the permissions to request.
     * @param callback         the PermissionsCallback to trigger the asynch response.
     */
    public static void handleMultiplePermissionsRequest(Context context,
            ArrayList<String> permissions, PermissionsCallback callback) {
        if (sPermissionsCallback != null) {
            // if there is a previous callback, there is a previous request done by another
            // part in the app and that has not been returned yet
            sPermissionsCallback.onMultiplePermissionsResponse(false);
        }
        sPermissionsCallback = callback;

        ArrayList<String> permissionsMessage = new ArrayList<String>();
        for (String perm : permissions) {
            // The callback is answered once, when OptionalPermissionActivity reports the user's
            // answer.
            if (context.checkSelfPermission(perm)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsMessage.add(perm);
            }
        }
        // Started even if nothing is missing; OptionalPermissionActivity then finishes without
        // responding.
        Intent intent = new Intent(context, OptionalPermissionActivity.class);
        intent.putExtra(PERMISSION_MESSAGE, permissionsMessage);
        intent.putExtra(PermissionUtils.PERMISSION_DIALOG, true);
        context.startActivity(intent);
    }
}
