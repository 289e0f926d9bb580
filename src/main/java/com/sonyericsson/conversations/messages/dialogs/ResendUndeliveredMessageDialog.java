/*
 * Asks whether undelivered IM messages should be resent and records the answer through
 * SettingsManager. The one-to-one conversation id comes from the arguments on first creation and
 * from saved state after recreation, under the key onSaveInstanceState writes. Either button marks
 * the dialog as shown. Yes also turns on resend behaviour and starts resending for that
 * conversation on a background thread.
 */
package com.sonyericsson.conversations.messages.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.Apis;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.settings.SettingsManager;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.jms.ImOne2OneConversationId;
import com.velnenor.jms.exception.ImServiceException;

/**
 * A {@link android.app.DialogFragment} that asks the user if they want to reenable resending
 * undelivered IM messages
 */
public final class ResendUndeliveredMessageDialog extends DialogFragment {

    /**
     * Read under the key "imOne2OneConversationId". The caller must put it in the arguments before
     * the dialog is first created.
     */
    private ImOne2OneConversationId mImOne2OneConversationId;

    private DialogInterface.OnClickListener mOnPositiveButtonListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            final Apis apis = ApiHolder.getApis();
            SettingsManager settingsManager = apis.getSettingsManager();
            // Marked as shown before anything else, so the flag is set even if the resend below
            // fails.
            settingsManager.setResendUndeliveredMessageDialogShown();
            settingsManager.setUndeliveredMessageResendBehavior(true);
            // The resend manager call runs in the AsyncTask's doInBackground, off the main thread,
            // and the click returns without waiting for it.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        apis.getXmsResendManager().handleUndeliveredMessages(mImOne2OneConversationId);
                    } catch (ImServiceException iSE) {
                        // Failures are only logged. The resend behaviour enabled above stays on.
                        LogUtil.log("Could not retrieve undelivered im messages ")
                                .flushAsError(iSE);
                    }
                    return null;
                }

            }.execute();

        }
    };

    private DialogInterface.OnClickListener mOnNegativeButtonListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // No leaves the resend behaviour as it was and only records that the question was
            // asked.
            ApiHolder.getApis().getSettingsManager().setResendUndeliveredMessageDialogShown();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is used first, so a recreated dialog keeps the id it last saved rather than
        // rereading the arguments.
        if (savedInstanceState != null) {
            mImOne2OneConversationId = (ImOne2OneConversationId)savedInstanceState
                    .getSerializable("imOne2OneConversationId");
        } else {
            mImOne2OneConversationId = (ImOne2OneConversationId)getArguments()
                    .getSerializable("imOne2OneConversationId");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.gui_yes_txt, mOnPositiveButtonListener);
        builder.setNegativeButton(R.string.gui_no_txt, mOnNegativeButtonListener);
        View contentView = LayoutInflater.from(getActivity())
                .inflate(R.layout.somc_conversation_always_resend_message_dialog, null);
        builder.setView(contentView);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written under the same key that onCreate reads back after recreation.
        outState.putSerializable("imOne2OneConversationId", mImOne2OneConversationId);
        super.onSaveInstanceState(outState);
    }
}
