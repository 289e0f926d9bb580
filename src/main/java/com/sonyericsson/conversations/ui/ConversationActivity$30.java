/*
 * Click handler for an action-dialog entry that closes the dialog at once, then asks the activity
 * to delete the conversation.
 */
package com.sonyericsson.conversations.ui;

import android.view.View;

import com.sonyericsson.suquashi.ActionDialog;

class ConversationActivity$30 implements View.OnClickListener {
    final ConversationActivity activity;
    final ActionDialog actionDialog;

    ConversationActivity$30(ConversationActivity activity, ActionDialog dialog) {
        this.activity = activity;
        this.actionDialog = dialog;
    }

    @Override
    public void onClick(View v) {
        actionDialog.dismissNow();
        activity.deleteConversation();
    }

}
