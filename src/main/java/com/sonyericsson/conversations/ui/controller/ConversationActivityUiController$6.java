/*
 * Completion callback that takes a Boolean result, shows the editor fragment only when that result
 * is false, and in that case also updates the captured conversation's recipients.
 */
package com.sonyericsson.conversations.ui.controller;

import com.sonyericsson.conversations.conversation.Conversation;
import com.velnenor.forklift.OnComplete1;

final class ConversationActivityUiController$6 implements OnComplete1 {
    final ConversationActivityUiController this$0;
    final Conversation val$conversation;

    ConversationActivityUiController$6(ConversationActivityUiController controller, Conversation conversation) {
        this.this$0 = controller;
        this.val$conversation = conversation;
    }

    public void onComplete(Object result) {
        // The result must be a non-null Boolean, because the cast and the booleanValue calls below
        // depend on it.
        Boolean forwardKeyboardBusy = (Boolean) result;
        this.this$0.setEditorFragmentVisibility(!forwardKeyboardBusy.booleanValue());
        if(!forwardKeyboardBusy.booleanValue()) {
            // Recipients are updated only on the path where the editor is made visible.
            this.this$0.updateRecipients(this.val$conversation);
        }
    }

}
