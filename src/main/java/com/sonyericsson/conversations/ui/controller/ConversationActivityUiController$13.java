/*
 * Runnable that, when run, passes the captured Uri to the controller's static access$3400 method;
 * the Uri is fixed at construction, so each posted instance acts on its own Uri.
 */
package com.sonyericsson.conversations.ui.controller;

import android.net.Uri;

final class ConversationActivityUiController$13 implements Runnable {
    final ConversationActivityUiController this$0;
    final Uri val$uri;

    ConversationActivityUiController$13(ConversationActivityUiController controller, Uri uri) {
        this.this$0 = controller;
        this.val$uri = uri;
    }

    public void run() {
        ConversationActivityUiController.access$3400(this.this$0, this.val$uri);
    }
}
