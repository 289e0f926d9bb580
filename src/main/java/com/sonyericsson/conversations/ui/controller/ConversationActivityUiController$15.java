/*
 * Runnable that asks the controller's editor fragment to update its composer views, passing true.
 */
package com.sonyericsson.conversations.ui.controller;

final class ConversationActivityUiController$15 implements Runnable {
    final ConversationActivityUiController this$0;

    ConversationActivityUiController$15(ConversationActivityUiController controller) {
        this.this$0 = controller;
    }

    public void run() {
        // The fragment may be gone by the time this runs, so a null editor makes the run a no-op.
        if(this.this$0.mEditorFragment != null) {
            this.this$0.mEditorFragment.updateComposerViews(true);
        }
    }
}
