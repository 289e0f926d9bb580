/*
 * Dialog button listener that keeps a reference to the activity but takes no action of its own
 * when clicked.
 */
package com.sonyericsson.conversations.ui;

import android.content.DialogInterface;

class ConversationActivity$33 implements android.content.DialogInterface.OnClickListener {
    final ConversationActivity activity;

    ConversationActivity$33(ConversationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // No functionality is added. Click will dismiss dialog
    }
}
