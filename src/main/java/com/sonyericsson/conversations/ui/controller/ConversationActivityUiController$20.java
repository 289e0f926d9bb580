/*
 * Dialog cancel listener that sets the controller's mIsSending flag to false, so cancelling leaves
 * the flag in the same state as the $19 click listener does.
 */
package com.sonyericsson.conversations.ui.controller;

import android.content.DialogInterface;

final class ConversationActivityUiController$20 implements DialogInterface.OnCancelListener {
    final ConversationActivityUiController this$0;

    ConversationActivityUiController$20(ConversationActivityUiController controller) {
        this.this$0 = controller;
    }

    public void onCancel(DialogInterface dialogInterface) {
        this.this$0.mIsSending = false;
    }
}
