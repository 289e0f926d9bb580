/*
 * Dialog click listener whose only effect is to set the controller's mIsSending flag back to
 * false, whichever button was pressed.
 */
package com.sonyericsson.conversations.ui.controller;

import android.content.DialogInterface;

final class ConversationActivityUiController$19 implements DialogInterface.OnClickListener {
    final ConversationActivityUiController this$0;

    ConversationActivityUiController$19(ConversationActivityUiController controller) {
        this.this$0 = controller;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        this.this$0.mIsSending = false;
    }
}
