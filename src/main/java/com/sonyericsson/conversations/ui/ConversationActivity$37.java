package com.sonyericsson.conversations.ui;

import android.content.DialogInterface;

class ConversationActivity$37 implements DialogInterface.OnClickListener {

    final ConversationActivity activity;

    /**
     * Constructor
     *
     * @param activity The activity whose content adapter is used.
     */
    ConversationActivity$37(ConversationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Always deletes the item at position 0, whichever button was pressed.
        activity.mContentAdapter.deleteItem(0);
    }
}
