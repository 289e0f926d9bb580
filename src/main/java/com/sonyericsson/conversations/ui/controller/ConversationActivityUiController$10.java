/*
 * Dialog click listener that calls the controller's static access$3300 method with false, the
 * captured image Uri and the current value of the captured AtomicBoolean.
 */
package com.sonyericsson.conversations.ui.controller;

import android.content.DialogInterface;
import android.net.Uri;

import java.util.concurrent.atomic.AtomicBoolean;

final class ConversationActivityUiController$10 implements DialogInterface.OnClickListener {
    final ConversationActivityUiController this$0;
    final Uri val$imageUri;
    final AtomicBoolean val$saveSetting;

    ConversationActivityUiController$10(ConversationActivityUiController controller, Uri imageUri, AtomicBoolean saveSetting) {
        this.this$0 = controller;
        this.val$imageUri = imageUri;
        this.val$saveSetting = saveSetting;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        // get() reads the flag when the click happens, not when the listener was built, so a later
        // change to the shared flag is seen.
        ConversationActivityUiController.access$3300(this.this$0, false, this.val$imageUri,
            this.val$saveSetting.get());
    }
}
