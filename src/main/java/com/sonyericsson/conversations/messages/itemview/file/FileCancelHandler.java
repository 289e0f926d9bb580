/*
 * Wires the cancel button of an ongoing file transfer to the IM service. startFileCancelHandling
 * sets the button's state from the current IM connection status. A tap then starts
 * CancelFileTransferAsyncTask, which disables the button on the UI thread and asks the
 * conversation API to abort the message on a background thread. If the abort fails, the task
 * re-enables the button, shows a toast and logs the error. The three fields are fixed at
 * construction and shared with the inner task.
 */
package com.sonyericsson.conversations.messages.itemview.file;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.model.JoynMessage;
import com.sonyericsson.conversations.ui.util.ToastUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.exception.ImServiceException;

/**
 * Handles the file cancel of a Joyn file transfer. The actual handling starts by calling
 * {@link FileCancelHandler#startFileCancelHandling()}.
 */
final class FileCancelHandler {

    final ImageButton mCancelButton;
    final JoynMessage mJoynMessage;
    final ImConversationId mImConversationId;

    FileCancelHandler(ImConversationId imConversationId, JoynMessage joynMessage,
            ImageButton cancelButton) {
        mImConversationId = imConversationId;
        mJoynMessage = joynMessage;
        mCancelButton = cancelButton;
    }

    final void startFileCancelHandling() {
        mCancelButton.setVisibility(View.VISIBLE);
        // When the service is disconnected or disabled, the button stays visible but is disabled
        // and has its listener removed. Every other status installs a new listener and enables the
        // button, replacing any listener the same button held before.
        switch (ApiHolder.getApis().getImEnvironmentApi().getConnectionStatus()) {
            case SERVICE_DISCONNECTED:
            case SERVICE_DISABLED:
                mCancelButton.setOnClickListener(null);
                mCancelButton.setEnabled(false);
                break;

            default:
                mCancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        new CancelFileTransferAsyncTask().execute();
                    }
                });
                mCancelButton.setEnabled(true);
                break;
        }
    }

    final class CancelFileTransferAsyncTask extends AsyncTask<Void, Void, Exception> {
        @Override
        protected final void onPreExecute() {
            // Disabling the button before the background work starts keeps repeated taps from
            // queuing several abort requests; after a successful abort the button stays disabled.
            mCancelButton.setEnabled(false);
        }

        @Override
        protected final Exception doInBackground(Void... param) {
            return cancelTransfer();
        }

        @Override
        protected final void onPostExecute(Exception result) {
            if (result != null) {
                mCancelButton.setEnabled(true);
                Context context = mCancelButton.getContext();
                ToastUtil.showToast(context,
                        R.string.conversations_strings_filetransfer_cancellation_failed,
                        0, 0);
                LogUtil.log("Unable to cancel transfer of file message with msgId = '")
                        .add(mJoynMessage.getMessageId())
                        .add("'")
                        .flushAsError(result);
            }
        }

        /**
         * Cancel file transfer
         * @return exception when problems occurs
         */
        private Exception cancelTransfer() {
            // The failure is returned rather than thrown because doInBackground runs off the UI
            // thread and onPostExecute only receives the returned value; null means the abort call
            // returned normally.
            Exception exception;

            try {
                ImConversationId conversationId = mImConversationId;
                String messageId = mJoynMessage.getMessageId();
                ApiHolder.getApis().getImConversationApi().abortFileMessage(
                        conversationId,
                        messageId);
                exception = null;
            } catch (ImServiceException e) {
                exception = e;
            }

            return exception;
        }
    }
}
