package com.sonyericsson.conversations.messages.dialogs;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.ConversationDialogFragment;

/**
 * Simple warning dialog shown to the user if a send request exceeds the warning size
 */
public final class ImWarnSizeSendDialog extends ConversationDialogFragment {

    /**
     * Creates a {@link ImWarnSizeSendDialog} instance
     *
     * @return a {@link ImWarnSizeSendDialog} instance
     */
    public static ImWarnSizeSendDialog newInstance() {
        ImWarnSizeSendDialog dialog = new ImWarnSizeSendDialog();
        dialog.setTitle(R.string.conversations_strings_joyn_file_warning_size_dialog_title);
        // The title is shared with the receive-size warning; the message is what marks this as the
        // send case.
        dialog.setMessage(R.string.conversations_strings_joyn_warn_size_send);
        dialog.mIconId = android.R.drawable.ic_dialog_alert;
        dialog.mIconAttributeId = android.R.attr.alertDialogIcon;
        return dialog;
    }
}
