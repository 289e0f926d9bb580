/*
 * Dialog button listener that converts the activity's message type with -1, whichever button was
 * pressed.
 */
package com.sonyericsson.conversations.ui;

import android.content.DialogInterface;

class ConversationActivity$39 implements DialogInterface.OnClickListener {
    final ConversationActivity activity;

    ConversationActivity$39(ConversationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.convertToMessageType(-1);
    }
}
