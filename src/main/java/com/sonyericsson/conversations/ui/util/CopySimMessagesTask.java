/*
 * Copies one message stored on a SIM card into the phone's SMS provider on a background thread,
 * then, on the UI thread, dismisses the progress dialog and shows a success or failure toast. The
 * slot index chooses which SIM provider URI is queried and which subscription id the copied row
 * gets. The last segment of the controller's message URI picks the SIM row to copy.
 * MessageActionsController.addMessageToInboxSent does the insert. After each insert the task also
 * reuses or creates a one-to-one conversation for the sender's address.
 */
package com.sonyericsson.conversations.ui.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.ConversationManager;
import com.sonyericsson.conversations.ui.SimMessageListFragment;
import com.sonyericsson.conversations.util.SubscriptionUtil;
import android.database.sqlite.SqliteWrapper;

/**
 * Task to copy the controller's SIM card message to the sms App database.
 */
public final class CopySimMessagesTask extends AsyncTask<Object, Object, Boolean>{

    /**
     * A value of 1 queries the second SIM's URI and any other value queries the first; the same
     * value is turned into the subscription id stored with the copied message.
     */
    final int simCardSlotIndex;
    final Activity activity;
    /**
     * May be null; onPostExecute checks for this before dismissing.
     */
    final ProgressDialog progressDialog;
    final MessageActionsController controller;

    /**
     * @param controller the controller instance to use
     * @param activity The activitiy to use.
     * @param simCardSlotIndex The sim card slot index to use.
     * @param progressDialog The progress dialog to close.
     */
    public CopySimMessagesTask(MessageActionsController controller, Activity activity,
            int simCardSlotIndex, ProgressDialog progressDialog) {
        this.controller = controller;
        this.activity = activity;
        this.simCardSlotIndex = simCardSlotIndex;
        this.progressDialog = progressDialog;
    }

    @Override
    protected Boolean doInBackground(Object[] arg) {
        // Any arguments passed to execute are ignored; all input comes from the fields set in the
        // constructor.
        return copySimMessages();
    }

    @Override
    public void onPostExecute(Boolean results) {
        // True selects the "message copied" text; false reuses the generic failed-status string.
        int message = results ? R.string.conversations_strings_action_message_copied_txt
                : R.string.conversations_strings_message_details_status_failed_txt;
        // Dismisses only while the dialog is showing and the activity is still alive; the toast
        // below is shown in every case.
        if (progressDialog != null && progressDialog.isShowing() && !activity.isFinishing()
                && !activity.isDestroyed()){
            progressDialog.dismiss();
        }
        ToastUtil.showShortToastAtTop(activity, message);
    }

    private Boolean copySimMessages() {
        // When sMockContext is set, it replaces the activity as the source of the resolver for the
        // SIM query; the insert below still uses the activity.
        Context context = MessageActionsController.sMockContext == null ? activity : MessageActionsController.sMockContext;
        ContentResolver resolver = context.getContentResolver();
        // Defaults to the first SIM and switches only for slot 1.
        Uri iccUri = SimMessageListFragment.ICC_PHONE_ID_SIM1_URI;
         if (simCardSlotIndex == 1) {
             iccUri = SimMessageListFragment.ICC_PHONE_ID_SIM2_URI;
        }
        // Compared as a string with each row's index_on_icc column, so a URI ending in /5 matches
        // the row whose index_on_icc is "5".
        String simMessageId = controller.mMessageUri.getLastPathSegment();

         // Query Sim Cards for message
        Cursor cursor = resolver.query(iccUri, null, null, null, null);
        // A null cursor means the provider gave no result, which is reported as a failed copy.
        if (cursor == null) {
            return false;
        }

        boolean messagesCopied = false;
        try {
            SQLiteException exception;
            // Scans every row. Rows with an empty address are skipped, and each matching row is
            // inserted.
            while (cursor.moveToNext()) {
                String indexOnIcc = cursor.getString(cursor
                        .getColumnIndexOrThrow("index_on_icc"));
                String address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
                if (!TextUtils.isEmpty(address)) {
                    if (TextUtils.equals(indexOnIcc, simMessageId)) {
                        String messageBody = cursor.getString(cursor.getColumnIndexOrThrow("body"));
                        Long date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
                        // The row's type column is passed on as the box, which decides in
                        // addMessageToInboxSent whether the copy goes to the sent table or the
                        // inbox.
                        int box = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                        try {
                            int subscriptionId = SubscriptionUtil.getInstance()
                                    .getSubscriptionIdFromSlotIndex(simCardSlotIndex);
                            MessageActionsController.addMessageToInboxSent(activity, address,
                                    messageBody, date, subscriptionId, box);
                            // Set once the insert call returns without an SQLiteException; a
                            // failure in the conversation step below does not clear it.
                            messagesCopied = true;
                            try {
                                // Create a conversation if a message with a new address is
                                // received.
                                ConversationManager conversationManager = ApiHolder.getApis()
                                        .getConversationManager();
                                // Looks up the thread for this single address and then reuses or
                                // creates its conversation, so the copied message has a
                                // conversation to appear in.
                                long threadId = conversationManager
                                        .getThreadIdFromOne2OneParticipantAddress(
                                                address);
                                conversationManager.reuseOrCreateConversation(threadId);
                            } catch (SQLiteException e) {
                                // The exception is handed to SqliteWrapper.checkSQLiteException
                                // together with the activity, which decides how it is reported.
                                exception = e;
                                SqliteWrapper.checkSQLiteException(activity, exception);
                            }
                        } catch (SQLiteException e) {
                            exception = e;
                            SqliteWrapper.checkSQLiteException(activity, exception);
                        }
                    }
                }
            }
        } finally {
            // Closed in finally, so the cursor is released even when getColumnIndexOrThrow throws
            // for a missing column.
            cursor.close();
        }
        // False when no row matched or the insert failed, which onPostExecute shows as a failure
        // toast.
        return messagesCopied;
    }
}
