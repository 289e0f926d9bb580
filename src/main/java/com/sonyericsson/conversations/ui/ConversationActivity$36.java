/*
 * Does on cancel what ConversationActivity$35 does on click: it refreshes the master pile's
 * adapter and clears mBlockMasterPileTap, so the pile does not stay blocked.
 */
package com.sonyericsson.conversations.ui;

import android.content.DialogInterface;

class ConversationActivity$36 implements DialogInterface.OnCancelListener {
    final ConversationActivity activity;

    ConversationActivity$36(ConversationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        ((MessageContentAdapter) activity.
                mMasterPile.getAdapter()).notifyDataSetChanged();
        activity.mBlockMasterPileTap = false;
    }
}
