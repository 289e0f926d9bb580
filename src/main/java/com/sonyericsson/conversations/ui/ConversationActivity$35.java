/*
 * Dialog button listener that refreshes the master pile's adapter, cast to MessageContentAdapter,
 * and clears mBlockMasterPileTap so taps on the pile are handled again.
 */
package com.sonyericsson.conversations.ui;

import android.content.DialogInterface;

class ConversationActivity$35 implements DialogInterface.OnClickListener {
    final ConversationActivity activity;

    ConversationActivity$35(ConversationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((MessageContentAdapter) activity.
                mMasterPile.getAdapter()).notifyDataSetChanged();
        activity.mBlockMasterPileTap = false;
    }
}
