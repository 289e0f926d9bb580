package com.sonyericsson.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.Telephony.Sms;
import android.telephony.SmsMessage;
import android.util.Log;

import com.google.android.mms.MmsException;
import com.velnenor.conversations.debug.LogUtil;
import android.database.sqlite.SqliteWrapper;

/**
 * Static helpers over the SMS content provider; each query closes its cursor before returning, and
 * a null cursor is treated as no rows.
 */
public final class SmsMessageUtil {

    private static final String TAG = "Conversations";

    private static final String[] SERVICE_CENTER_PROJECTION = {
            Sms.REPLY_PATH_PRESENT,
            Sms.SERVICE_CENTER,
    };

    /**
     * Returns the service center of the latest message in the thread
     * if its reply path is present. Otherwise returns null.
     *
     * @param context The context
     * @param threadId The thread id
     * @return The SCA or null
     */
    public static String getOutgoingServiceCenter(Context context, long threadId) {
        String sca = null;
        Cursor cursor = null;
        try {
            // Only the first row matters, so the provider's default sort order decides which
            // message counts as the latest.
            cursor = SqliteWrapper.query(context, context.getContentResolver(),
                    Sms.CONTENT_URI, SERVICE_CENTER_PROJECTION,
                    Sms.THREAD_ID + " = " + threadId, null, Sms.DEFAULT_SORT_ORDER);
            if (cursor != null && cursor.moveToFirst()) {
                // Column 0 is REPLY_PATH_PRESENT and column 1 is SERVICE_CENTER, matching the
                // order in SERVICE_CENTER_PROJECTION.
                boolean replyPathPresent = (1 == cursor.getInt(0));
                if (replyPathPresent) {
                    sca = cursor.getString(1);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return sca;
    }

    /**
     * Retrieves the first message from sms outbox that should be sent.
     * @param context The context needed for CR.
     * @param subId The SIM id used to query databaes.
     * @return The Uri to the first message.
     */
    public static Uri getFirstQueuedMessage(Context context, int subId) {
        Uri msgUri = null;
        // Queries the "queued" path under the SMS content URI, not the outbox table.
        Uri uri = Sms.CONTENT_URI.buildUpon().appendPath("queued").build();
        final String[] PROJECTION = new String[] {
                Sms._ID
        };
        // Sorting by date ascending makes the oldest queued message for this subscription come
        // first.
        try (Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(),
                uri, PROJECTION, "sub_id=?",
                new String[] { Integer.toString(subId) }, "date ASC")) {

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int id = cursor.getInt(0);
                    // The result is built on the plain SMS content URI, not the queued path, so
                    // callers address the message itself.
                    msgUri = ContentUris.withAppendedId(Sms.CONTENT_URI, id);
                }
            }
        }
        return msgUri;
    }

    /**
     * Check if SMS Outbox is empty.
     * @param context The the context needed for CR.
     * @return True if outbox is empty, false if not.
     */
    public static boolean isOutboxEmpty(Context context) {
        boolean isEmpty = false;
        Uri uri = Sms.Outbox.CONTENT_URI;
        ContentResolver contentResolver = context.getContentResolver();
        try (Cursor cursor = SqliteWrapper.query(context, contentResolver, uri, null, null, null,
                null)) {
            // A null cursor leaves the result false, so a failed query reports the outbox as not
            // empty.
            if (cursor != null && cursor.getCount() == 0) {
                isEmpty = true;
            }
        }
        return isEmpty;
    }

    /**
     * Get message id depending on its tag.
     * @param context The context needed for CR.
     * @param uri The uri to message we want to get the id of.
     * @return Return messageID.
     */
    public static int getMessageIdByUri(Context context, Uri uri) {
        // Stays -1 when the query returns no row or a null cursor.
        int id = -1;
        final String[] PROJECTION = new String[] {
                Sms._ID
        };

        try (Cursor cursor = SqliteWrapper.query(context,
                context.getContentResolver(), uri, PROJECTION, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                id = cursor.getInt(0);
            }
        }

        return id;
    }

    /**
     * Update the status column of a message depending on the result.
     * @param context The The context needed for CR.
     * @param uri The Uri to the message intended for update.
     * @param status The status to set when the result is not one of the handled values.
     * @param result The result deciding the new status of the message.
     */
    public static void updateReceivedMessageStatus(Context context, Uri uri,
            int status, int result) {
        ContentValues values =  new ContentValues(1);
        // This value stays only when result is not 1, 2 or 3; those results overwrite it.
        values.put(Sms.STATUS, status);
        // A failed status also marks the message unread so the failure is noticed.
        if (result == 3) {
            // Set read field to unread.
            values.put(Sms.STATUS, Sms.STATUS_FAILED);
            values.put(Sms.READ, 0);
        } else if (result == 1) {
            values.put(Sms.STATUS, Sms.STATUS_PENDING);
        } else if (result == 2) {
            values.put(Sms.STATUS, Sms.STATUS_COMPLETE);
        }
        SqliteWrapper.update(context, context.getContentResolver(), uri, values, null,
                null);
    }

    /**
     * Check if incoming message(SMS) was already received
     * sanity check for already received messages
     * @param context The context needed for CR
     * @param msg The incoming message to be compared with
     * @return The Uri of the already stored message, or null if none was found
     */
    public static Uri isDuplicateMessage(Context context, final SmsMessage msg) {
        long msgTimeMillis = msg.getTimestampMillis();
        // Without a valid timestamp the date match cannot work, so the message is treated as
        // unique.
        if (msgTimeMillis <= 0) {
            return null;
        }

        ContentResolver resolver = context.getContentResolver();
        final String[] SMS_PROJECTION = new String[] {
                Sms._ID,
                Sms.BODY,
                Sms.DATE_SENT,
                Sms.ADDRESS,
        };

        final String selection;
        final String msclassTime = String.valueOf(msgTimeMillis);
        final String oa = msg.getOriginatingAddress();
        final String body = msg.getMessageBody();
        final String[] selectionArgs;
        // A null body cannot be bound as a selection argument, so the body check is dropped and
        // only date and address are matched.
        if (body == null) {
            // If body is null, just compare originating address and time stamp.
            selection = Sms.DATE_SENT + " = ? AND "
                    + Sms.ADDRESS + " = ?";
            selectionArgs = new String[] {
                    msclassTime, oa
            };
        } else {
            // Use more check on the message to be compared with incoming msg.
            selection = Sms.DATE_SENT + " = ? AND "
                    + Sms.ADDRESS + " = ? AND "
                    + Sms.BODY + " = ?";
            selectionArgs = new String[] {
                    msclassTime,
                    oa,
                    body
            };
        }

        // Only the inbox is searched, so a copy stored in another box is not treated as a
        // duplicate.
        try (Cursor cursor = resolver.query(Sms.Inbox.CONTENT_URI, SMS_PROJECTION,
                selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    LogUtil.d("SCTS, OA and message body"
                            + " of incoming message is duplicate, discarding message!");
                }
                // Returns the row id of the first stored match; later matches are ignored.
                return Uri.withAppendedPath(Sms.CONTENT_URI,
                        String.valueOf(cursor.getInt(cursor.getColumnIndex(Sms._ID))));
            }
        } catch (SQLiteException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                LogUtil.e("Database query failed!", e);
            }
            // A failed query is treated as unique, so the incoming message is kept, not discarded.
            return null;
        }

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            LogUtil.d("SCTS, OA and message body"
                    + " of incoming message is unique.");
        }
        // Return null if select statement returns 0 lines
        return null;
    }

    /**
     * Initial capacity of the ContentValues used when adding a message.
     */
    private static final int BUFFER_CONTENTVALUES = 9;

    /**
     * Add a message to the specified box. Return the message Uri.
     * The message is always stored as read.
     * @param resolver ContentResolver
     * @param msgBox Mms.MESSAGE_BOX_INBOX etc
     * @param address recipients
     * @param body msg content
     * @param date ms since January 1, 1970 GMT
     * @param deliveryReport if true, the status is set to pending
     * @param threadId, default 0
     * @param subId the subscription id
     * @return Uri
     */
    public static Uri addMessage(ContentResolver resolver, int msgBox, String address,
            String body, long date, boolean deliveryReport, long threadId, int subId)
                    throws MmsException {
        // Capacity is only a sizing hint; at most eight values are put here.
        ContentValues values = new ContentValues(BUFFER_CONTENTVALUES);
        values.put(Sms.ADDRESS, address);
        values.put(Sms.DATE, date);
        // Added messages are always stored as read, whatever box they go to.
        values.put(Sms.READ, Integer.valueOf(1));
        values.put(Sms.BODY, body);
        values.put(Sms.THREAD_ID, threadId);
        values.put(Sms.TYPE, msgBox);
        values.put(Sms.SUBSCRIPTION_ID, subId);
        // With no delivery report the status column is left out, so the provider default applies.
        if (deliveryReport) {
            values.put(Sms.STATUS, Sms.STATUS_PENDING);
        }
        Uri insert = resolver.insert(Sms.CONTENT_URI, values);
        if (insert != null) {
            return insert;
        }

        // Callers must handle this rather than checking for a null Uri.
        throw new MmsException("returned Uri is null - could not add message");
    }

    /**
     * Moves the message to the outbox, marks it as read and sets its date.
     * @param resolver ContentResolver
     * @param uri Uri for sms message
     * @param date the new date of the message
     * @param deliveryReport if true, the status is set to pending, otherwise cleared
     */
    public static void updateMessage(ContentResolver resolver, Uri uri, long date,
            boolean deliveryReport) {
        ContentValues values = new ContentValues(4);
        values.put(Sms.TYPE, Sms.MESSAGE_TYPE_OUTBOX);
        values.put(Sms.READ, Integer.valueOf(1));
        values.put(Sms.DATE, date);
        if (deliveryReport) {
            values.put(Sms.STATUS, Sms.STATUS_PENDING);
        } else {
            // The status is cleared explicitly so a pending status from an earlier send does not
            // carry over.
            values.putNull(Sms.STATUS);
        }
        resolver.update(uri, values, null, null);
    }

    /**
     * Moves every outbox message to the queued box in one update.
     */
    public static void moveOutboxMessagesToQueuedBox(Context context) {
        ContentValues values = new ContentValues(1);
        values.put(Sms.TYPE, Sms.MESSAGE_TYPE_QUEUED);
        SqliteWrapper.update(context,
                context.getContentResolver(),
                Sms.Outbox.CONTENT_URI,
                values,
                Sms.TYPE + " = " + Sms.MESSAGE_TYPE_OUTBOX,
                null);

    }

    /**
     * Gets the total count of unread SMS messages across all threads.
     *
     * @param context The context
     * @return The count of unread SMS messages across all threads.
     */
    public static int getSmsTotalUnreadMessageCount(Context context) {
        int unreadMessageCount = 0;
        // COUNT is aliased so the value can be read by column name below.
        final String[] SUM = { "COUNT(thread_id) AS sum_of_messages" };
        Cursor cursor = context.getContentResolver().query(Sms.CONTENT_URI, SUM,
                Sms.TYPE + " = 1 AND read=0", null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    unreadMessageCount = cursor.getInt(cursor.getColumnIndex("sum_of_messages"));
                }
            } finally {
                cursor.close();
            }
        }
        return unreadMessageCount;
    }

    /**
     * Gets the number of unread Sms message in the thread given by the threadId.
     *
     * @return  The count of unread Sms messages in the thread.
     */
    public static int getSmsUnreadMessageCountForThread(Context context, long threadId) {
        final String[] SUM = { "COUNT(thread_id) AS sum_of_messages" };
        int unreadMessageCount = 0;
        // A thread id of -1 skips the query and returns 0.
        if (threadId != -1) {
            Cursor cursor = context.getContentResolver().query(Sms.CONTENT_URI, SUM,
                    Sms.THREAD_ID + " = ? "
                    + " AND " + Sms.TYPE + " = " + Sms.MESSAGE_TYPE_INBOX
                    + " AND read=0", new String[] { String.valueOf(threadId) }, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        unreadMessageCount = cursor.getInt(cursor.getColumnIndex("sum_of_messages"));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return unreadMessageCount;
    }

    /**
     * Gets the number of failed Sms message in the thread given by the threadId.
     *
     * @param context The context
     * @param threadId The thread to check unread messages
     * @return The count of unread Sms messages in the thread.
     */
    public static int getSmsFailedCountForThread(Context context, long threadId) {
        final String[] SUM = { "COUNT(thread_id) AS sum_of_messages" };
        int failedMessageCount = 0;
        if (threadId != -1) {
            // Counts only failed-type messages that are still unread, so viewed failures drop out
            // of the count.
            Cursor cursor = context.getContentResolver().query(Sms.CONTENT_URI, SUM,
                    Sms.THREAD_ID + " = ? AND " + Sms.TYPE + " = " + Sms.MESSAGE_TYPE_FAILED
                            + " AND read=0", new String[]{String.valueOf(threadId)}, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        failedMessageCount = cursor.getInt(
                                cursor.getColumnIndex("sum_of_messages"));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return failedMessageCount;
    }

    /**
     * Gets the number of sent Sms message that never arrived at receiver
     * in the thread given by the threadId.
     *
     * @return  The count of unread Sms messages in the thread.
     */
    public static int getDeliveryFailedCountForThread(Context context, long threadId) {
        final String[] SUM = { "COUNT(thread_id) AS sum_of_messages" };
        int deliveryFailCount = 0;
        if (threadId != -1) {
            // Counts sent messages whose delivery status is failed and that are still unread.
            Cursor cursor = context.getContentResolver().query(Sms.CONTENT_URI, SUM,
                    Sms.THREAD_ID + " = ?"
                    + " AND " + Sms.TYPE + " = " + Sms.MESSAGE_TYPE_SENT
                    + " AND " + Sms.STATUS + " = " + Sms.STATUS_FAILED
                    + " AND read=0", new String[] { String.valueOf(threadId) }, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        deliveryFailCount =
                                cursor.getInt(cursor.getColumnIndex("sum_of_messages"));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return deliveryFailCount;
    }
}
