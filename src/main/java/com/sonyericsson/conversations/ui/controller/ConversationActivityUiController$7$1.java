/*
 * Completion callback for the wallpaper task: if the message list fragment still exists, it
 * applies the wallpaper for the task's conversation id and refreshes the list.
 */
package com.sonyericsson.conversations.ui.controller;

import com.velnenor.forklift.OnComplete0;

final class ConversationActivityUiController$7$1 implements OnComplete0 {
    final ConversationActivityUiController$7 this$0;

    ConversationActivityUiController$7$1(ConversationActivityUiController$7 task) {
        this.this$0 = task;
    }

    public void onComplete() {
        // The fragment is read through the outer controller when the callback runs, and it may be
        // null by then.
        if(this.this$0.this$0.mMsgListFragment != null) {
            this.this$0.this$0.mMsgListFragment.setWallpaper(this.this$0.val$conversationId);
            this.this$0.this$0.mMsgListFragment.refresh();
        }
    }
}
