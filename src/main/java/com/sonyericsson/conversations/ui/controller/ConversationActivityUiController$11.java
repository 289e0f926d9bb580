/*
 * Checkbox listener that copies each new checked state into a captured AtomicBoolean, so other
 * code holding the same object can read the latest choice later.
 */
package com.sonyericsson.conversations.ui.controller;

import android.widget.CompoundButton;

import java.util.concurrent.atomic.AtomicBoolean;

final class ConversationActivityUiController$11 implements CompoundButton.OnCheckedChangeListener {
    final ConversationActivityUiController this$0;
    final AtomicBoolean val$saveSetting;

    ConversationActivityUiController$11(ConversationActivityUiController controller, AtomicBoolean saveSetting) {
        this.this$0 = controller;
        this.val$saveSetting = saveSetting;
    }

    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The previous value returned by getAndSet is discarded, so this acts as a plain set.
        this.val$saveSetting.getAndSet(isChecked);
    }

}
