/*
 * Creates a message dialog with a fixed warning-size title, a receive-size warning text and the
 * platform alert icon. It sets no buttons or listeners of its own.
 */
package com.sonyericsson.conversations.messages.dialogs;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.ConversationDialogFragment;

public final class ImWarnSizeReceiveDialog extends ConversationDialogFragment {

    /**
     * Creates a {@link ImWarnSizeReceiveDialog} instance
     *
     * @return a {@link ImWarnSizeReceiveDialog} instance
     */
    public static ImWarnSizeReceiveDialog newInstance() {
        ImWarnSizeReceiveDialog dialog = new ImWarnSizeReceiveDialog();
        dialog.setTitle(R.string.conversations_strings_joyn_file_warning_size_dialog_title);
        dialog.setMessage(R.string.conversations_strings_joyn_warn_size_receive);
        dialog.mIconId = android.R.drawable.ic_dialog_alert;
        dialog.mIconAttributeId = android.R.attr.alertDialogIcon;
        return dialog;
    }
}
