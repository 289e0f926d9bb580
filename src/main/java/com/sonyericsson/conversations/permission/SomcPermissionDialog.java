/*
 * Builds a non-cancelable permission dialog whose buttons and texts depend on a SomcDialogType,
 * and lists each missing permission with its title and rationale. newInstance packs the permission
 * list and the type into the fragment arguments, and onCreateDialog reads them back, so the dialog
 * can be rebuilt from its arguments alone. Button clicks are forwarded to mDialogCallback, which
 * the host sets. When the callback is null, OK and Cancel only dismiss and Continue does nothing.
 */
package com.sonyericsson.conversations.permission;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sonyericsson.conversations.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Custom dialog class to request permission
 *
 */
public final class SomcPermissionDialog extends DialogFragment {
    private TextView mTitleTextView;
    private TextView mDescTextView;
    private TextView mPermissionDetailsTextView;
    private TextView mAppInfoDescTextView;
    private Button mOkButton;
    private Button mCancelButton;
    private Button mContinueButton;
    /**
     * Permission names read from the arguments; each element is cast to String when the details
     * text is built, so an entry of another CharSequence type would fail there.
     */
    private ArrayList<CharSequence> mPermissions;
    /**
     * Read from the arguments in onCreateDialog; every branch below dereferences it, so it must be
     * non-null.
     */
    private SomcDialogType mDialogType;
    /**
     * Callback to access parent interface
     */
    SomcDialogCallBack mDialogCallback;

    /**
     *  The different dialog types to be displayed. Each dialog type has
     *  its own buttons and description.
     *
     */
    public enum SomcDialogType {
        /**
         * Rationale dialog with a single OK button.
         */
        RATIONALE_DIALOG,
        /**
         * App info dialog with cancel and continue buttons.
         */
        APP_INFO_DIALOG,

        /**
         * App info dialog to be shown when permission to change
         * System settings(WRITE_SETTINGS) is requested
         */
        WRITE_SETTINGS_INFO_DIALOG
    }

    /**
     * Gets an instance of dialog with details of missing permissions
     *
     * @param permissionList List of missing permissions
     * @param dialogType Type of dialog
     * @return {@link SomcPermissionDialog}
     */
    public static SomcPermissionDialog newInstance(ArrayList<CharSequence> permissionList,
            SomcDialogType dialogType) {
        // The values travel through setArguments rather than through fields, so they survive the
        // framework recreating the fragment, for example after a configuration change.
        SomcPermissionDialog dialogFragment = new SomcPermissionDialog();
        Bundle args = new Bundle();
        args.putCharSequenceArrayList("permission_list_key", permissionList);
        args.putSerializable("dialog_type_key", dialogType);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // These keys must match the ones used in newInstance; a fragment created without
        // newInstance has no arguments and fails on these reads.
        mPermissions = bundle.getCharSequenceArrayList("permission_list_key");
        mDialogType = (SomcDialogType)bundle.getSerializable("dialog_type_key");

        Dialog dialog;
        View view = View.inflate(getActivity(), R.layout.somc_permission_dialog, null);

        mOkButton = view.findViewById(R.id.ok_btn);
        mCancelButton = view.findViewById(R.id.cancel_btn);
        mContinueButton = view.findViewById(R.id.continue_btn);
        mTitleTextView = view.findViewById(R.id.somc_permission_title);
        mDescTextView = view.findViewById(R.id.somc_permission_desc);
        mPermissionDetailsTextView = view.findViewById(R.id.somc_permission_details);
        mAppInfoDescTextView = view.findViewById(R.id.somc_permission_app_info_desc);

        // RATIONALE_DIALOG shows only OK and hides the app info text; APP_INFO_DIALOG and
        // WRITE_SETTINGS_INFO_DIALOG both take the else branch, with Cancel and Continue.
        if (mDialogType.equals(SomcDialogType.RATIONALE_DIALOG)) {
            mCancelButton.setVisibility(View.GONE);
            mContinueButton.setVisibility(View.GONE);
            mOkButton.setVisibility(View.VISIBLE);
            mAppInfoDescTextView.setVisibility(View.GONE);
            mTitleTextView.setText(R.string.conversations_strings_permission_rationale_dialog_title);
            mDescTextView.setText(R.string.conversations_strings_permission_rationale_dialog_desc);
        } else {
            mCancelButton.setVisibility(View.VISIBLE);
            mContinueButton.setVisibility(View.VISIBLE);
            mOkButton.setVisibility(View.GONE);
            mAppInfoDescTextView.setVisibility(View.VISIBLE);
            // Only the write-settings type replaces the app info text; APP_INFO_DIALOG keeps
            // whatever text the layout defines, and both types share the same title and
            // description.
            if (mDialogType.equals(SomcDialogType.WRITE_SETTINGS_INFO_DIALOG)) {
                mAppInfoDescTextView.setText(R.string.conversations_strings_write_settings_info_dialog_detailed_desc);
            }
            mTitleTextView.setText(R.string.conversations_strings_permission_app_info_dialog_title);
            mDescTextView.setText(R.string.conversations_strings_permission_app_info_dialog_desc);
        }

        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Dismissing before the callback means the dialog is already closed when the
                // callback runs, even if the callback opens another screen.
                dismiss();
                if (mDialogCallback != null) {
                    mDialogCallback.onOkClicked();
                }
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismiss();
                if (mDialogCallback != null) {
                    mDialogCallback.onCancelClicked();
                }
            }
        });

        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike OK and Cancel, Continue does not dismiss, so the dialog stays on screen
                // after the callback returns unless the callback closes it.
                if (mDialogCallback != null) {
                    mDialogCallback.onContinueClicked();
                }
            }
        });

        StringBuilder permissionBuilder = new StringBuilder();

        Iterator<CharSequence> permissionIterator = mPermissions.iterator();
        while (permissionIterator.hasNext()) {
            String permission = (String) permissionIterator.next();
            String permissionTitle = PermissionUtils.getPermissionString(getContext(),
                    permission);
            // Skips a permission whose title already appears in the text built so far, so two
            // permissions that map to the same title, say both to "Contacts", produce one title
            // and rationale block. The check is a substring match against the whole text.
            if (!permissionBuilder.toString().contains(permissionTitle)) {
                String permissionRationale = PermissionUtils.getPermissionRationaleString(
                        getContext(), permission);
                permissionBuilder.append(permissionTitle);
                permissionBuilder.append("\n");
                permissionBuilder.append(permissionRationale);
                // Adds a blank-line separator between blocks, and only when another permission
                // follows.
                if (permissionIterator.hasNext()) {
                    permissionBuilder.append("\n\n");
                }
            }
        }
        mPermissionDetailsTextView.setText(permissionBuilder.toString());
        // Wraps the context in the light device-default theme, so the AlertDialog takes its style
        // from that theme rather than from the activity's theme.
        ContextThemeWrapper contextThemeWrapper
                = new ContextThemeWrapper(getContext(), android.R.style.Theme_DeviceDefault_Light);
        dialog = new AlertDialog.Builder(contextThemeWrapper).setView(view).create();
        // Set on the fragment, so back presses and outside touches do not close the dialog; only
        // the button handlers dismiss it.
        setCancelable(false);
        return dialog;
    }
}
