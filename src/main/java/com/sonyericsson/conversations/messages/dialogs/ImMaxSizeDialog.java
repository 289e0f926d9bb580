package com.sonyericsson.conversations.messages.dialogs;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.ConversationDialogFragment;

/**
 * Simple warning dialog shown to the user if a send request exceeds the max size
 */
public final class ImMaxSizeDialog extends ConversationDialogFragment {

    /**
     * Creates a {@link ImMaxSizeDialog} instance
     *
     * @return a {@link ImMaxSizeDialog} instance
     */
    public static ImMaxSizeDialog newInstance() {
        ImMaxSizeDialog dialog = new ImMaxSizeDialog();
        // Same alert icon fields as the warning dialogs; only the title and message differ.
        dialog.setTitle(R.string.conversations_strings_joyn_file_max_size_dialog_text);
        dialog.setMessage(R.string.conversations_strings_joyn_max_size);
        // Both the drawable and the theme attribute are set, so the base dialog has an icon to
        // show whether it resolves the theme attribute or uses the drawable directly.
        dialog.mIconId = android.R.drawable.ic_dialog_alert;
        dialog.mIconAttributeId = android.R.attr.alertDialogIcon;
        return dialog;
    }
}
