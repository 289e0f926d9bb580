/*
 * Dialog cancel listener that calls the controller's static access$3300 method with false, the
 * captured image Uri and the current value of the captured AtomicBoolean.
 */
package com.sonyericsson.conversations.ui.controller;

import android.content.DialogInterface;
import android.net.Uri;

import java.util.concurrent.atomic.AtomicBoolean;

final class ConversationActivityUiController$12 implements DialogInterface.OnCancelListener {
    final ConversationActivityUiController this$0;
    final Uri val$imageUri;
    final AtomicBoolean val$saveSetting;

    ConversationActivityUiController$12(ConversationActivityUiController controller, Uri imageUri, AtomicBoolean saveSetting) {
        this.this$0 = controller;
        this.val$imageUri = imageUri;
        this.val$saveSetting = saveSetting;
    }

    public void onCancel(DialogInterface dialogInterface) {
        // These are the same arguments the $10 click listener passes, so cancelling the dialog
        // leads to the same call as that button.
        ConversationActivityUiController.access$3300(this.this$0, false, this.val$imageUri,
                this.val$saveSetting.get());
    }
}
