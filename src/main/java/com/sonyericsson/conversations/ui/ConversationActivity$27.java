/*
 * Click handler for an action-dialog entry that toggles the activity's subject field: a visible
 * field is removed with its subject, a hidden one is shown.
 */
package com.sonyericsson.conversations.ui;

import android.view.View;

import com.sonyericsson.suquashi.ActionDialog;

class ConversationActivity$27 implements View.OnClickListener {
    final ConversationActivity activity;
    final ActionDialog actionDialog;

    ConversationActivity$27(ConversationActivity activity, ActionDialog dialog) {
        this.activity = activity;
        this.actionDialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (activity.isSubjectFieldVisible()) {
            activity.removeSubjectAndSubjectField();
            activity.updateBottomPanel(false);
        } else {
            activity.showSubjectField(true);
            activity.updateBottomPanel(false);
        }
        // Reached after either branch, so the dialog closes whichever way the toggle went.
        actionDialog.dismissNow();
    }

}
