/*
 * Shows the resize prompt for a file that JoynFileTransferService found could shrink, then passes
 * the user's choice back to that service as a new intent.
 */
package com.sonyericsson.conversations.enrichedcalling;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.sonyericsson.conversations.messages.dialogs.ImResizeDialog;
import com.velnenor.jms.ImConversationId;

public class ResizeDialogActivity extends Activity {

    private ImConversationId mImConversationId;
    private Uri mFileUri;

    private ImResizeDialog.ImResizeDialogListener resizeDialogListener =
            new ImResizeDialog.ImResizeDialogListener() {
        @Override
        public void onResizeDialogChoice(ImResizeDialog.FileResizeSendOption option) {
            // Any option other than RESIZED sends the original file.
            boolean resize = option == ImResizeDialog.FileResizeSendOption.RESIZED;

            Intent resizeEvaluationIntent = new Intent(ResizeDialogActivity.this, JoynFileTransferService.class);
            resizeEvaluationIntent.putExtra("chatID", mImConversationId);
            resizeEvaluationIntent.putExtra(Intent.EXTRA_STREAM, mFileUri);
            // No request_code is added, so the service reads 0 and lets resize_required decide.
            resizeEvaluationIntent.putExtra("resize_required", resize);
            startService(resizeEvaluationIntent);
        }

        @Override
        public void onDialogDismissed() {
            ResizeDialogActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mImConversationId = (ImConversationId) getIntent().getSerializableExtra("chatID");
        mFileUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);

        // Without a conversation or a file there is nothing to send, so the activity closes
        // without showing the dialog.
        if (mImConversationId == null || mFileUri == null) {
            finish();
        } else {
            // Both sizes read as 0 when the extras are absent.
            long originalFileSize  = getIntent().getLongExtra("original_size", 0);
            long resizedFileSizeEstimation = getIntent().getLongExtra("resized_size", 0);

            ImResizeDialog dialog = ImResizeDialog.newInstance(
                    JoynFileTransferService.getFileUriList(mFileUri),
                    originalFileSize,
                    resizedFileSizeEstimation);
            dialog.mListener = resizeDialogListener;
            dialog.show(getFragmentManager(), ImResizeDialog.DIALOG_FRAGMENT_TAG_NAME);
        }
    }
}
