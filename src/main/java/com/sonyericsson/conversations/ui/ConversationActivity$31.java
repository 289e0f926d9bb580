/*
 * Click handler that closes the action dialog, then shows dialog id 4 when a composer exists and
 * holds media; otherwise it converts the message type directly with -1.
 */
package com.sonyericsson.conversations.ui;

import android.view.View;

import com.sonyericsson.suquashi.ActionDialog;

class ConversationActivity$31 implements View.OnClickListener {
    final ConversationActivity activity;
    final ActionDialog actionDialog;

    ConversationActivity$31(ConversationActivity activity, ActionDialog dialog) {
        this.activity = activity;
        this.actionDialog = dialog;
    }

    @Override
    public void onClick(View v) {
        actionDialog.dismissNow();
        if (activity.mComposer != null && activity.mComposer.hasMedia()) {
            activity.showDialog(4);
        } else {
            activity.convertToMessageType(-1);
        }
    }

}
