/*
 * Shows a title-less progress dialog whose message comes from the fragment's argument bundle, so
 * the text is still there when the fragment is rebuilt. newInstance stores the message,
 * onCreateView reads it back into the layout, and show adds the fragment through its own
 * transaction.
 */
package com.sonyericsson.conversations.ui;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.sonyericsson.conversations.R;

public final class SomcProgressDialog extends DialogFragment {

    private TextView mProgressMessage;

    public static SomcProgressDialog newInstance(String message) {
        SomcProgressDialog progressDialog = new SomcProgressDialog();
        Bundle args = new Bundle();
        // This key must match the one read in onCreateView.
        args.putString("dialog_extras", message);
        progressDialog.setArguments(args);

        return progressDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature is requested here because window features must be requested before
        // the dialog's content view is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.somc_progress_bar, container, false);
        mProgressMessage = (TextView)view.findViewById(R.id.progress_message);

        Bundle args = getArguments();
        String message = args.getString("dialog_extras");

        // If the layout has no progress_message view, the message is skipped instead of failing.
        if (mProgressMessage != null) {
            mProgressMessage.setText(message);
        }
        return view;
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(this, tag);
        // Committing while allowing state loss lets show run after the host has saved its state
        // without throwing; the added dialog may then not be restored.
        transaction.commitAllowingStateLoss();
    }
}
