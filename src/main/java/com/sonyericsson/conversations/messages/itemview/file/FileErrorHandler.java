/*
 * Wires a resend button for a Joyn file message that failed to send. startErrorHandling enables
 * the button and installs a listener, and each tap runs ResendJoynMessageAsyncTask. The task
 * disables the button on the UI thread and resends the file message through
 * ImUserMessageSenderUtil on a background thread. On failure it re-enables the button, shows a
 * toast and logs the error. The four fields are fixed at construction and read by the inner task.
 */
package com.sonyericsson.conversations.messages.itemview.file;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.messages.ImUserMessageSenderUtil;
import com.sonyericsson.conversations.model.JoynMessage;
import com.sonyericsson.conversations.ui.util.ToastUtil;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.exception.ImServiceException;

import java.io.FileNotFoundException;

/**
 * Handles the resending of a Joyn message that failed to send for some reason. The actual handling
 * begins when {@link FileErrorHandler#startErrorHandling()} is called.
 */
final class FileErrorHandler {

    final Context mContext;
    final ImConversationId mImConversationId;
    final JoynMessage mJoynMessage;
    final ImageButton mResendButton;

    FileErrorHandler(Context applicationContext, JoynMessage joynMessage,
            ImConversationId imConversationId, ImageButton resendButton) {
        mContext = applicationContext;
        mResendButton = resendButton;
        mImConversationId = imConversationId;
        mJoynMessage = joynMessage;
    }

    final void startErrorHandling() {
        // The button is enabled explicitly because the task leaves it disabled after a successful
        // resend; calling this method again makes it usable.
        mResendButton.setEnabled(true);
        mResendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                new ResendJoynMessageAsyncTask().execute();
            }
        });
    }

    /**
     * Resends imMessage via asynctask
     */
    final class ResendJoynMessageAsyncTask extends AsyncTask<Void, Void, Exception> {
        @Override
        protected final void onPreExecute() {
            mResendButton.setEnabled(false);
        }

        @Override
        protected final Exception doInBackground(Void... param) {
            return resendMessage();
        }

        @Override
        protected final void onPostExecute(Exception result) {
            // Re-enabled only after a failure, so a successful resend cannot be triggered again.
            mResendButton.setEnabled(result != null);
            if (result != null) {
                ToastUtil.showToast(mContext,
                        R.string.conversations_strings_filetransfer_resending_failed,
                        0, 0);
                try {
                    // Rethrowing the stored exception lets the catch clauses sort it by type.
                    // ImServiceException, SecurityException and FileNotFoundException are only
                    // logged. Any other exception is logged too, and a RuntimeException is
                    // additionally reported through ErrorUtil and thrown again on the UI thread.
                    throw result;
                } catch (ImServiceException | SecurityException | FileNotFoundException e) {
                    logMessageResendFailed(e);
                } catch (Exception e) {
                    logMessageResendFailed(e);
                    if (e instanceof RuntimeException) {
                        ErrorUtil.handleTerminalCheckedException("Failed to resend message", e);
                        throw (RuntimeException) e;
                    }
                }
            }
        }

        /**
         * Helper method for resending jms message
         * @return exception if something went wrong
         */
        private Exception resendMessage() {
            Exception exception;

            try {
                // The resend call is given the one-to-one form of the conversation id, obtained
                // from asOne2OneId.
                ImUserMessageSenderUtil.reSendImFileMessage(
                        mImConversationId.asOne2OneId(), mJoynMessage);
                exception = null;
            } catch (Exception e) {
                exception = e;
            }
            return exception;
        }

        private void logMessageResendFailed(Exception exception) {
            LogUtil.log("Failed to resend message with msgId '")
                    .add(mJoynMessage.getMessageId())
                    .add("'")
                    .flushAsError(exception);
        }
    }
}
