/*
 * Reads and updates MMS provider records for the transaction layer: it looks up a message's
 * content location, and it records the outcome of a failed send or download in the
 * pending-messages table. The retry path reads each pending row for one MMS and bumps its retry
 * count. It then either schedules a later due time or records a permanent error, and it may mark
 * the download state, flag the message unread and post a notification. For a failed download with
 * a known thread and showToast set, a toast built from the stored notification's subject and
 * sender is shown once, after every row has been processed.
 */
package com.velnenor.conversations.transaction;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Mms;
import android.provider.Telephony.MmsSms;
import android.provider.Telephony.MmsSms.PendingMessages;
import android.text.TextUtils;

import com.android.mms.DownloadManager;
import com.android.mms.MmsConfig;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduHeaders;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.data.SomcPduPersister;
import com.sonyericsson.conversations.model.MessageUtil;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.notifications.NotificationManagerApi;
import com.sonyericsson.conversations.ui.util.ToastUtil;
import com.sonyericsson.conversations.util.ParticipantUtils;
import com.velnenor.conversations.debug.LogUtil;
import android.database.sqlite.SqliteWrapper;

/**
 * Holds static helpers only and keeps no state between calls.
 */
final class TransactionInvokeProviderWrapper {
    /**
     * Get the X-Mms-Content-Location from the PDU header record.
     */
    public static String getContentLocation(Context context, Uri uri)
            throws MmsException {
        Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), uri,
                new String[] { Mms.CONTENT_LOCATION }, null, null, null);

        if (cursor != null) {
            try {
                // Exactly one row is required; zero or several rows, like a null cursor, fall
                // through to the exception, and the finally block closes the cursor even when
                // returning.
                if ((cursor.getCount() == 1) && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }

        throw new MmsException("Cannot get X-Mms-Content-Location from: " + uri);
    }

    /**
     * Updates the pending message entries of the given MMS. While the failure is transient and
     * the retry limit is not reached, the next attempt is scheduled; otherwise the entry is
     * marked as a permanent error and the user is informed.
     */
    public static void scheduleRetry(Context context, Uri mUri, boolean showToast,
            boolean isNonTransientFailure) {
        long msgId = ContentUris.parseId(mUri);
        Uri.Builder uriBuilder = PendingMessages.CONTENT_URI.buildUpon();
        uriBuilder.appendQueryParameter("protocol", "mms");
        uriBuilder.appendQueryParameter("message", String.valueOf(msgId));

        ContentResolver resolver = context.getContentResolver();

        // Try-with-resources closes the cursor on every exit and accepts a null resource, which
        // here just ends the method.
        try (Cursor cursor = SqliteWrapper.query(context, resolver,
                uriBuilder.build(), null, null, null, null)) {
            if (cursor == null) {
                return;
            }
            // Only the last toast text set during the loop is shown, and only after all rows are
            // handled.
            String toast = null;
            while (cursor.moveToNext()) {
                int msgType = cursor.getInt(cursor.getColumnIndexOrThrow(
                        PendingMessages.MSG_TYPE));
                // The stored index counts earlier attempts, so it is incremented for this one; a
                // stored 0 becomes 1, the value the first-transient-failure check below tests for.
                int retryIndex = cursor.getInt(cursor.getColumnIndexOrThrow(
                        PendingMessages.RETRY_INDEX)) + 1;
                DefaultRetryScheme scheme = new DefaultRetryScheme(retryIndex);
                // Starts as a permanent error; only the transient branch lowers it to a generic
                // error.
                int respStatus = MmsSms.ERR_TYPE_GENERIC_PERMANENT;
                boolean isRetrieve = (msgType == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND);
                NotificationManagerApi.NotificationType notification = null;

                ContentValues values = new ContentValues(4);
                long current = System.currentTimeMillis();
                // Either a non-transient failure or reaching the retry limit stops retrying; the
                // row whose incremented index reaches the limit is not rescheduled.
                if (isNonTransientFailure || retryIndex >= DefaultRetryScheme.getRetryLimit()) {
                    if (isRetrieve) {
                        Cursor selectCursor = SqliteWrapper.query(context, resolver, mUri,
                                new String[] { Mms.THREAD_ID }, null, null, null);
                        // Stays -1 when the message row cannot be read, and then a failed download
                        // gets neither toast nor notification.
                        long threadId = -1;
                        if (selectCursor != null) {
                            try {
                                if (selectCursor.moveToFirst()) {
                                    threadId = selectCursor.getLong(0);
                                }
                            } finally {
                                selectCursor.close();
                            }
                        }
                        if (threadId != -1) {
                            if (showToast) {
                                toast = getDownloadFailedToast(context, mUri);
                            } else {
                                notification =
                                        NotificationManagerApi.NotificationType.DOWNLOAD_FAILED;
                            }
                        }
                        int subId = MessageUtil.getValidSubscriptionIdForMessage(context,
                                mUri);
                        // 135: permanent download failure
                        DownloadManager.DownloadManagerHolder.INSTANCE.markState(mUri,
                                135, subId);
                    } else {
                        // A failed send gets a notification whatever showToast is.
                        notification = NotificationManagerApi.NotificationType.SENDING_FAILED;
                    }
                } else {
                    respStatus = MmsSms.ERR_TYPE_GENERIC;
                    // The delay comes from the static interval table, indexed by the scheme's
                    // mRetriedTimes field; the due time is the current time plus that delay.
                    long interval = DefaultRetryScheme.sDefaultRetryScheme[scheme.mRetriedTimes];
                    if (MmsConfig.DEBUG) {
                        LogUtil.v("Next int: " + interval);
                    }
                    values.put(PendingMessages.DUE_TIME, interval + current);
                    if (isRetrieve) {
                        DownloadManager downloadManager =
                                DownloadManager.DownloadManagerHolder.INSTANCE;
                        boolean autoDownload = downloadManager.isAuto(
                                MessageUtil.getValidSubscriptionIdForMessage(context, mUri));
                        // 130: transient download failure
                        downloadManager.markState(mUri, 130, autoDownload);
                        // Only the first transient failure of an automatically downloaded message
                        // raises a notification.
                        if (retryIndex == 1 && autoDownload) {
                            notification =
                                    NotificationManagerApi.NotificationType.RECEIVED_MESSAGE;
                        }
                    }
                }

                values.put(PendingMessages.ERROR_TYPE, respStatus);
                values.put(PendingMessages.RETRY_INDEX, retryIndex);
                values.put(PendingMessages.LAST_TRY, current);
                // msgId is reused for the pending row's own _ID, so the update targets that row
                // rather than the message.
                msgId = cursor.getLong(cursor.getColumnIndexOrThrow(PendingMessages._ID));
                String idSelection = PendingMessages._ID + "=" + String.valueOf(msgId);
                SqliteWrapper.update(context, resolver,
                        PendingMessages.CONTENT_URI, values, idSelection, null);

                // The message is marked unread before the notification is added.
                if (notification != null) {
                    ContentValues readValues = new ContentValues(1);
                    readValues.put(Mms.READ, 0);
                    SqliteWrapper.update(context, resolver,
                            mUri, readValues, null, null);
                    ApiHolder.getApis().getNotificationManagerProxy().add(mUri,
                            notification, false);
                }
            }
            // toast stays null unless a download failure had a thread and showToast set, and even
            // then it is null if loading the PDU failed.
            if (!TextUtils.isEmpty(toast)) {
                ToastUtil.showLongToastAtTop(context, toast);
            }
        }
    }

    /**
     * Builds the toast text shown when downloading the given MMS failed.
     */
    private static String getDownloadFailedToast(Context context, Uri uri) {
        String subject;
        Participant from;
        String toast = null;
        NotificationInd pdu;
        try {
            // The cast expects the stored PDU to be a notification indication; a load failure is
            // logged and null is returned.
            pdu = (NotificationInd) SomcPduPersister.getSomcPduPersister(context).load(uri);
            EncodedStringValue vSubject = pdu.getSubject();
            if (vSubject != null) {
                subject = vSubject.getString();
            } else {
                subject = context.getString(R.string.conversations_strings_no_subject_txt);
            }
            EncodedStringValue vFrom = pdu.getFrom();
            String address;
            if (vFrom != null) {
                address = vFrom.getString();
            } else {
                // A missing sender yields an empty address for the Participant.
                address = "";
            }
            from = new Participant(address);

            // The format string takes the subject first and the formatted sender second.
            toast = context.getString(R.string.conversations_strings_download_failed_txt,
                    subject, ParticipantUtils.getFormatted(context, from));

        } catch (MmsException e) {
            LogUtil.e(e.getMessage(), e);
        }

        return toast;
    }
}
