/*
 * Shows a single-button alert built from the owner-only title and message strings. It finishes the
 * hosting activity once the dialog is dismissed, so closing the alert also closes the screen
 * behind it.
 */
package com.velnenor.multiuser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sonyericsson.conversations.R;

public final class GuestUserDialog extends DialogFragment {

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The OK button has a null listener, so pressing it only dismisses the dialog, which then
        // reaches onDismiss.
        return new AlertDialog.Builder(getActivity())
                     .setTitle(R.string.conversations_only_available_owner_dialog_title)
                     .setMessage(R.string.conversations_only_available_owner_dialog_msg)
                     .setPositiveButton(android.R.string.ok, null)
                     .create();
    }

    @Override
    public final void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        final Activity activity = getActivity();
        // getActivity can be null once the fragment is detached, and the isFinishing check avoids
        // a second finish on an activity that is already closing.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
