/*
 * Drives the accept button of a received file message. The constructor asks the IM conversation
 * API whether the file invite still awaits a local answer, then shows, hides or disables the
 * button. While an answer is pending it also registers a weakly held listener that disables the
 * button once this message is accepted or rejected. startInviteHandling must be called afterwards
 * to attach the click logic, which checks storage permission and IMS connectivity, may show a size
 * warning dialog, and runs accept or decline as AsyncTasks that disable the button first and
 * re-enable it with a toast on ImServiceException.
 */
package com.sonyericsson.conversations.messages.itemview.file;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.messages.dialogs.AutoAcceptDialog;
import com.sonyericsson.conversations.messages.dialogs.ImWarnSizeReceiveDialog;
import com.sonyericsson.conversations.model.JoynMessage;
import com.sonyericsson.conversations.permission.PermissionUtils;
import com.sonyericsson.conversations.settings.SettingsManager;
import com.sonyericsson.conversations.ui.util.ToastUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.environment.ImEnvironmentApi;
import com.velnenor.jms.exception.ImServiceException;
import com.velnenor.jms.message.ImFileMessage;
import com.velnenor.jms.message.ImFileMessageAcceptRejectListener;
import com.velnenor.jms.setting.ImSettingApi;

import java.lang.ref.WeakReference;

final class FileInviteHandler {

    /**
     * Created in a field initializer, so it binds to the looper of the thread that constructs this
     * handler; runnables posted to it run on that thread.
     */
    final Handler mHandler = new Handler();
    /**
     * Read by FileAcceptRejectListener to match the message id of incoming events against this
     * item.
     */
    final JoynMessage mJoynMessage;
    private final ConversationId mConversationId;
    private final ImageButton mAcceptButton;
    /**
     * Used for the permission check, for toasts, and by the inner task classes in onPostExecute.
     */
    final Context mContext;
    /**
     * Source of the fragment transactions that add the size warning dialog and the auto-accept
     * dialog.
     */
    private FragmentManager mManager;

    /**
     * Handles file receive invites to provide user feedback through disabling accept button.
     *
     * @param manager A reference for starting fragments when handling file invites.
     * @param context For listeners.
     * @param joynMessage The file message item.
     * @param conversationId The {@link ConversationId} to which this message belongs.
     * @param acceptButton The accept button.
     */
    FileInviteHandler(final FragmentManager manager, final Context context, final JoynMessage joynMessage,
                      final ConversationId conversationId, final ImageButton acceptButton) {
        mManager = manager;
        mContext = context;
        mJoynMessage = joynMessage;
        mConversationId = conversationId;
        mAcceptButton = acceptButton;

        // Computed before the try block so the debug log in the catch block can report both ids.
        final ImConversationId imConversationId = mConversationId.getImConversationId();
        final String messageId = mJoynMessage.getMessageId();

        try {
            boolean isPendingInvitationResponse = ApiHolder.getApis().getImConversationApi().
                    isFileMessagePendingLocalInvitationResponse(imConversationId, messageId);

            // The listener is registered only while an answer is pending. It holds this handler
            // weakly, so the registration alone does not keep this handler reachable.
            if (isPendingInvitationResponse) {
                final FileAcceptRejectListener listener = new FileAcceptRejectListener(this);
                ApiHolder.getApis().getImMessageStorageApi().registerMessageEventListener(listener);

                showAcceptButton();
                enableAcceptButton();
            } else {
                // hide the accept view
                mAcceptButton.setVisibility(View.GONE);
            }
        } catch (ImServiceException e) {
            // Logged only in debug builds; the fallback below runs either way.
            if (LogUtil.DEBUG_LOG) {
                LogUtil.log("Unable to determine file transfer session for ImConversationId'")
                        .add(imConversationId).add("'with message id").add(messageId)
                        .flushAsDebug();
            }

            // When the pending state cannot be read, the button is still shown but disabled, so
            // the invite stays visible without allowing an accept whose state is unknown.
            showAcceptButton();
            disableAcceptButton();
        }
    }

    /**
     * Until this is called the button has no click listener. A click first checks
     * WRITE_EXTERNAL_STORAGE; when it is missing, permission is requested and the same accept flow
     * runs from the callback, only if it is granted.
     */
    void startInviteHandling() {
        mAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PermissionUtils.hasPermission(mContext, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    try {
                        // Without an IMS connection the flow stops with a toast before any task
                        // starts, so the button keeps its enabled state for another try.
                        if (ApiHolder.getApis().getImEnvironmentApi().getConnectionStatus() !=
                                ImEnvironmentApi.ConnectionStatus.IMS_CONNECTED) {
                            ToastUtil.showShortToastAtTop(mContext, R.string.conversations_strings_cannot_download_txt);
                            return;
                        }
                        final ImSettingApi imSettingApi = ApiHolder.getApis().getImSettingApi();
                        // A warn size of 0 turns the warning off, because the check below also
                        // requires warnSize != 0. Example: warnSize 5000000 and a file of 8000000
                        // bytes shows the dialog; warnSize 0 accepts the same file directly.
                        long warnSize = imSettingApi.getFileWarningSize();
                        // warn about file size
                        if (((ImFileMessage) mJoynMessage.mImMsg).mFileSize > warnSize && warnSize != 0) {
                            // show warning dialog
                            final ImConversationId imConversationId = mConversationId.getImConversationId();
                            final String messageId = mJoynMessage.getMessageId();
                            // The ids are captured as finals for the dialog callback. The negative
                            // button starts a decline, the positive button starts an accept, and
                            // any other value does nothing. The auto-accept question is never
                            // asked on this dialog path.
                            final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                                        new DeclineFileTransferAsyncTask(imConversationId, messageId).execute();
                                    } else if (which == DialogInterface.BUTTON_POSITIVE) {
                                        startAcceptFileMessageTask(imConversationId, messageId);
                                    }
                                }
                            };
                            final ImWarnSizeReceiveDialog imWarnSizeReceiveDialog = ImWarnSizeReceiveDialog
                                    .newInstance();
                            imWarnSizeReceiveDialog.setPositiveButton(R.string.gui_yes_txt, clickListener);
                            imWarnSizeReceiveDialog.setNegativeButton(R.string.gui_no_txt, clickListener);
                            final FragmentTransaction transaction = mManager.beginTransaction();
                            transaction.add(imWarnSizeReceiveDialog, "alert-dialog");
                            // commitAllowingStateLoss lets the dialog be added even after the
                            // activity state is saved, where a plain commit would throw; the
                            // dialog can then be missing after a restore.
                            transaction.commitAllowingStateLoss();
                        } else {
                            // download file
                            startAcceptFileMessageTask(mConversationId.getImConversationId(),
                                    mJoynMessage.getMessageId());

                            final SettingsManager settingsManager = ApiHolder.getApis().getSettingsManager();
                            // The auto-accept question is shown at most once per preferences
                            // store: the flag defaults to false and is set to true right after the
                            // dialog is added. Example: the first direct accept with a changeable
                            // mode shows the dialog and stores true, so later accepts skip it.
                            if (imSettingApi.isFileTransferAutoAcceptModeChangeable()
                                    && !settingsManager.mSharedPreferences.getBoolean(
                                    "pref_key_file_transfer_auto_accept_question_asked", false)) {

                                FragmentTransaction Fragtransaction = mManager.beginTransaction();
                                Fragtransaction.add(AutoAcceptDialog.newInstance(), "alert-dialog");
                                Fragtransaction.commitAllowingStateLoss();

                                final SharedPreferences.Editor editor = settingsManager.mSharedPreferences.edit();
                                editor.putBoolean("pref_key_file_transfer_auto_accept_question_asked", true);
                                // apply writes the flag asynchronously, so the click handler does
                                // not block on disk.
                                editor.apply();
                            }
                        }
                    } catch (ImServiceException e) {
                        // Any ImServiceException from the connection or settings queries is only
                        // logged; no toast is shown and the button state is not restored here.
                        LogUtil.log("Failed to accept file transfer invite for ImConversationId'").add(mConversationId.getImConversationId())
                                .add("'with message id").add(mJoynMessage.getMessageId()).flushAsError(e);
                    }
                } else {
                    // Repeats the click flow inside the permission callback so that the accept can
                    // proceed once the user grants access.
                    PermissionUtils.handleOptionalPermissionRequest(mContext, "android.permission.WRITE_EXTERNAL_STORAGE",
                            new PermissionUtils.PermissionCallback() {
                                @Override
                                public void onPermissionResponse(boolean permissionAllowed) {
                                    // On denial nothing happens and the button keeps its enabled
                                    // state.
                                    if (permissionAllowed) {
                                        try {
                                            if (ApiHolder.getApis().getImEnvironmentApi().getConnectionStatus() !=
                                                ImEnvironmentApi.ConnectionStatus.IMS_CONNECTED) {
                                                ToastUtil.showShortToastAtTop(mContext, R.string.conversations_strings_cannot_download_txt);
                                                return;
                                            }
                                            final ImSettingApi imSettingApi = ApiHolder.getApis().getImSettingApi();
                                            long warnSize = imSettingApi.getFileWarningSize();
                                            // warn about file size
                                            if (((ImFileMessage) mJoynMessage.mImMsg).mFileSize > warnSize && warnSize != 0) {
                                                // show warning dialog
                                                final ImConversationId imConversationId = mConversationId.getImConversationId();
                                                final String messageId = mJoynMessage.getMessageId();
                                                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                                                            new DeclineFileTransferAsyncTask(imConversationId, messageId).execute();
                                                        } else if (which == DialogInterface.BUTTON_POSITIVE) {
                                                            startAcceptFileMessageTask(imConversationId, messageId);
                                                        }
                                                    }
                                                };
                                                final ImWarnSizeReceiveDialog imWarnSizeReceiveDialog = ImWarnSizeReceiveDialog
                                                        .newInstance();
                                                imWarnSizeReceiveDialog.setPositiveButton(R.string.gui_yes_txt, clickListener);
                                                imWarnSizeReceiveDialog.setNegativeButton(R.string.gui_no_txt, clickListener);
                                                final FragmentTransaction transaction = mManager.beginTransaction();
                                                transaction.add(imWarnSizeReceiveDialog, "alert-dialog");
                                                transaction.commitAllowingStateLoss();
                                            } else {
                                                // download file
                                                startAcceptFileMessageTask(mConversationId.getImConversationId(),
                                                        mJoynMessage.getMessageId());

                                                final SettingsManager settingsManager = ApiHolder.getApis().getSettingsManager();
                                                if (imSettingApi.isFileTransferAutoAcceptModeChangeable()
                                                        && !settingsManager.mSharedPreferences.getBoolean(
                                                        "pref_key_file_transfer_auto_accept_question_asked", false)) {

                                                    FragmentTransaction Fragtransaction = mManager.beginTransaction();
                                                    Fragtransaction.add(AutoAcceptDialog.newInstance(), "alert-dialog");
                                                    Fragtransaction.commitAllowingStateLoss();

                                                    final SharedPreferences.Editor editor = settingsManager.mSharedPreferences.edit();
                                                    editor.putBoolean("pref_key_file_transfer_auto_accept_question_asked", true);
                                                    editor.apply();
                                                }
                                            }
                                        } catch (ImServiceException e) {
                                            LogUtil.log("Failed to accept file transfer invite for ImConversationId'").add(mConversationId.getImConversationId())
                                                    .add("'with message id").add(mJoynMessage.getMessageId()).flushAsError(e);
                                        }
                                    }
                                }
                            });
                }
            }
        });
    }

    /**
     * A new task is built on every call because an AsyncTask instance can execute only once.
     */
    void startAcceptFileMessageTask(ImConversationId imConversationId, String messageId){
        final AcceptFileMessageTask acceptFileMessageTask = new AcceptFileMessageTask(imConversationId, messageId);
        acceptFileMessageTask.execute();
    }

    private void showAcceptButton(){
        mAcceptButton.setVisibility(View.VISIBLE);
    }

    void enableAcceptButton(){
        mAcceptButton.setEnabled(true);
    }

    /**
     * Called from both tasks in onPreExecute and from FileAcceptRejectListener through mHandler.
     */
    void disableAcceptButton(){
        mAcceptButton.setEnabled(false);
    }

    /**
     * Will disable the accept button when this message is accepted or rejected.
     */
    static final class FileAcceptRejectListener implements ImFileMessageAcceptRejectListener {
        /**
         * Weak, so the listener alone does not keep the handler and its views reachable after the
         * item is discarded.
         */
        private final WeakReference<FileInviteHandler> mFileInviteHandler;

        private FileAcceptRejectListener(final FileInviteHandler fileInviteHandler) {
            mFileInviteHandler = new WeakReference<>(fileInviteHandler);
        }

        private void unregisterMessageEventListener() {
            ApiHolder.getApis().getImMessageStorageApi().unregisterMessageEventListener(this);
        }

        @Override
        public void onFileMessageAccepted(final ImConversationId imConversationId, final String messageId) {
            onImFileMessageAcceptedOrRejected(messageId);
        }

        @Override
        public void onFileMessageRejected(final String messageId) {
            onImFileMessageAcceptedOrRejected(messageId);
        }

        private void onImFileMessageAcceptedOrRejected(final String messageId) {
            // If the handler has been collected, the listener unregisters itself on the first
            // event of any message id, since no button is left to update.
            final FileInviteHandler inviteHandler = mFileInviteHandler.get();
            if (inviteHandler == null) {
                unregisterMessageEventListener();
            } else {
                final String currentMessageId = inviteHandler.mJoynMessage.getMessageId();
                // A null id never matches. Events for other messages are ignored and the listener
                // stays registered until its own message is answered.
                if (currentMessageId != null && currentMessageId.equals(messageId)) {
                    // The event may arrive off the main thread, so the button change is posted to
                    // the handler created with the invite handler.
                    inviteHandler.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            inviteHandler.disableAcceptButton();
                        }
                    });
                    // Only need to get one event, remove listener when we get one
                    unregisterMessageEventListener();
                }
            }
        }
    }

    /**
     * Declines the invite off the main thread. The button is disabled before the call and
     * re-enabled only if the call fails.
     */
    final class DeclineFileTransferAsyncTask extends AsyncTask<Void, Void, Exception> {
        private final ImConversationId mImConversationId;
        private final String mMessageId;

        DeclineFileTransferAsyncTask(final ImConversationId imConversationId, final String messageId) {
            mImConversationId = imConversationId;
            mMessageId = messageId;
        }

        @Override
        protected void onPreExecute() {
            disableAcceptButton();
        }

        @Override
        protected Exception doInBackground(final Void... params) {
            return rejectFile();
        }

        /**
         * Returns the exception instead of throwing it so that onPostExecute, which runs on the
         * main thread, can restore the button and show a toast.
         */
        private Exception rejectFile() {
            try {
                ApiHolder.getApis().getImConversationApi().rejectFileMessage(mImConversationId, mMessageId);
            } catch (ImServiceException e) {
                LogUtil.log("Unable to reject transfer of file message with msgId = '").add(mMessageId).add("'").flushAsError(e);
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Exception e) {
            // A null result means success; the button then stays disabled.
            if (e != null) {
                enableAcceptButton();
                ToastUtil.showToast(mContext, R.string.conversations_strings_filetransfer_cancellation_failed,
                        0, 0);
                LogUtil.log("Unable to decline file transfer of file message with msgId = '").add(mMessageId).add("'")
                        .flushAsError(e);
            }
        }
    }

    /**
     * Accepts the file off the main thread, with the same button handling as the decline task.
     */
    final class AcceptFileMessageTask extends AsyncTask<Void, Void, Exception> {

        private final ImConversationId mImConversationId;
        private final String mMessageId;

        AcceptFileMessageTask(final ImConversationId imConversationId, final String messageId) {
            mImConversationId = imConversationId;
            mMessageId = messageId;
        }

        @Override
        protected void onPreExecute() {
            disableAcceptButton();
        }

        @Override
        protected Exception doInBackground(final Void... params) {
            return acceptFile();
        }

        private Exception acceptFile() {
            try {
                ApiHolder.getApis().getImConversationApi().acceptFileMessage(mImConversationId, mMessageId);
            } catch (ImServiceException e) {
                // Not logged here; onPostExecute logs it after re-enabling the button.
                return e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Exception e) {
            // On success the button stays disabled; failure re-enables it so the user can retry.
            if (e != null) {
                enableAcceptButton();
                ToastUtil.showToast(mContext, R.string.conversations_strings_filetransfer_accept_failed,
                        0, 0);
                LogUtil.log("Unable to accept file transfer of file message with msgId = '").add(mMessageId).add("'").flushAsError(e);
            }
        }
    }
}
