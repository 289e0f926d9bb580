/*
 * Builds a yes/no dialog whose two buttons write the file-transfer auto-accept setting through the
 * IM settings API. Yes stores true and no stores false. The settings API is fetched once, when the
 * dialog is created, and both button listeners share it.
 */
package com.sonyericsson.conversations.messages.dialogs;

import android.content.DialogInterface;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.ConversationDialogFragment;
import com.velnenor.jms.exception.ImServiceException;
import com.velnenor.jms.setting.ImSettingApi;
import com.velnenor.jms.util.LogUtil;

/**
 * Dialog that asks the user whether to enable auto accept of file transfers
 */
public final class AutoAcceptDialog extends ConversationDialogFragment {

    /**
     * Creates a {@link AutoAcceptDialog} instance.
     *
     * @return a {@link AutoAcceptDialog} instance.
     */
    public static AutoAcceptDialog newInstance() {
        // Looked up here rather than inside the click handlers, so both listeners use the instance
        // captured at creation time. It is declared final so the anonymous listeners can capture
        // it.
        final ImSettingApi imSettingApi = ApiHolder.getApis().getImSettingApi();
        AutoAcceptDialog dialog = new AutoAcceptDialog();
        dialog.setTitle(R.string.conversations_strings_dialog_rcs_ft_auto_accept_txt);
        dialog.setMessage(R.string.conversations_strings_dialog_rcs_ft_auto_accept_info_txt);
        dialog.setPositiveButton(R.string.gui_yes_txt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    imSettingApi.setFileTransfersAutoAccepted(true);
                } catch (ImServiceException e) {
                    // A failed write is only logged. Nothing is reported to the user and no retry
                    // is made.
                    LogUtil.log("Could not set file transfer auto accept").flushAsError(e);
                }
            }
        });
        dialog.setNegativeButton(R.string.gui_no_txt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Choosing no writes false explicitly instead of leaving the setting
                    // untouched, so an earlier true is turned off.
                    imSettingApi.setFileTransfersAutoAccepted(false);
                } catch (ImServiceException e) {
                    LogUtil.log("Could not set file transfer auto accept").flushAsError(e);
                }
            }
        });
        return dialog;
    }
}
