/*
 * The click passes no message identifier, so deleteMessage acts on whatever message the activity's
 * message action controller already holds.
 */
package com.sonyericsson.conversations.ui;

import android.content.DialogInterface;

/**
 * Deletes the message when the dialog is confirmed.
 */
class ConversationActivity$34 implements
        android.content.DialogInterface.OnClickListener {
    final ConversationActivity activity;

    ConversationActivity$34(ConversationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        activity.mMessageActionController.deleteMessage();
    }
}
