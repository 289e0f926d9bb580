/*
 * Dialog click listener that calls the controller's static access$3300 method with true, the
 * captured image Uri and the AtomicBoolean's value at click time; it differs from the $10 and $12
 * listeners only in passing true.
 */
package com.sonyericsson.conversations.ui.controller;

import android.content.DialogInterface;
import android.net.Uri;

import java.util.concurrent.atomic.AtomicBoolean;

final class ConversationActivityUiController$9 implements DialogInterface.OnClickListener {
    final ConversationActivityUiController this$0;
    final Uri val$imageUri;
    final AtomicBoolean val$saveSetting;

    ConversationActivityUiController$9(ConversationActivityUiController controller, Uri imageUri, AtomicBoolean saveSetting) {
        this.this$0 = controller;
        this.val$imageUri = imageUri;
        this.val$saveSetting = saveSetting;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        ConversationActivityUiController.access$3300(this.this$0, true, this.val$imageUri,
                this.val$saveSetting.get());
    }
}
