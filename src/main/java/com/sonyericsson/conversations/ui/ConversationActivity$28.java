/*
 * Click handler for an action-dialog entry that closes the dialog at once, then has the activity
 * send its add-recipient intent.
 */
package com.sonyericsson.conversations.ui;

import android.view.View;

import com.sonyericsson.suquashi.ActionDialog;

class ConversationActivity$28 implements View.OnClickListener {
    final ConversationActivity activity;
    final ActionDialog actionDialog;

    ConversationActivity$28(ConversationActivity activity, ActionDialog dialog) {
        this.activity = activity;
        this.actionDialog = dialog;
    }

    @Override
    public void onClick(View v) {
        actionDialog.dismissNow();
        activity.sendAddRecipientIntent();
    }

}
