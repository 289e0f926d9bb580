/*
 * Dialog click listener that calls updateConversationAndSendMessage with the subscription id
 * captured when the listener was created.
 */
package com.sonyericsson.conversations.ui.controller;

import android.content.DialogInterface;

final class ConversationActivityUiController$18 implements DialogInterface.OnClickListener {
    final ConversationActivityUiController this$0;
    final int val$subscriptionId;

    ConversationActivityUiController$18(ConversationActivityUiController controller, int subscriptionId) {
        this.this$0 = controller;
        this.val$subscriptionId = subscriptionId;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        // The which argument is ignored, so any button bound to this listener sends with the same
        // id.
        this.this$0.updateConversationAndSendMessage(this.val$subscriptionId);
    }
}
