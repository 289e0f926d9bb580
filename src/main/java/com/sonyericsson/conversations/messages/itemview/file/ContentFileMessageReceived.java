/*
 * Opens a fully received file message in another app when tapped, replacing the base class's
 * short-click callback. The tap arrives through the base gesture listener, which calls onClick
 * with this view. The view's data is an intent built from the message's converted file URI and its
 * MIME type.
 */
package com.sonyericsson.conversations.messages.itemview.file;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.util.ToastUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.util.MediaUtil;

/**
 * Implementation for a successfully received file message.
 */
public class ContentFileMessageReceived extends ContentFileMessage {

    public ContentFileMessageReceived(Context context) {
        super(context);
    }

    public ContentFileMessageReceived(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri chosenFileUri = mJoynMessage.getFileUri();
        // The stored URI is passed through MediaUtil before use. The MIME type comes from the
        // message so the system can pick a matching viewer.
        chosenFileUri = MediaUtil.checkAndConvertFileUri(getContext(), chosenFileUri);
        intent.setDataAndType(chosenFileUri, mJoynMessage.getMimeType());
        // NEW_TASK is set, so starting the activity from a non-Activity context is allowed.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Grant temporary read permissions to the content Uri at receiving end
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtil.showLongToastAtTop(getContext(),
                    R.string.semc_conversation_no_application_to_handle_content);
            LogUtil.e("Activity not found to open file " + mJoynMessage.getFileUri());
        }
    }
}
