package com.sonyericsson.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.provider.Telephony.Mms;

import com.google.android.mms.pdu.DeliveryInd;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.ReadOrigInd;
import com.google.android.mms.pdu.RetrieveConf;

import java.nio.charset.StandardCharsets;

/**
 * Static helpers over the MMS content provider for received PDUs; a null cursor is treated as no
 * rows.
 */
public final class MmsMessageUtil {

    private MmsMessageUtil() {
    }

    /**
     * Whether a message with the Message-ID of the retrieved one is already stored.
     */
    public static boolean isDuplicateMessage(Context context, RetrieveConf retrieveConf) {
        byte[] messageId = retrieveConf.getMessageId();
        // Without a Message-ID a message never counts as a duplicate. The type restricts the match
        // to retrieved messages, so a sent message with the same id does not match.
        return messageId != null && hasRow(context,
                Mms.MESSAGE_ID + " = ? AND " + Mms.MESSAGE_TYPE + " = ?",
                new String[] { new String(messageId, StandardCharsets.ISO_8859_1),
                        String.valueOf(PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF) });
    }

    /**
     * Whether a notification of the same content location is already stored, i.e. the network
     * pushed it again.
     */
    public static boolean isDuplicateNotification(Context context, NotificationInd nInd) {
        byte[] location = nInd.getContentLocation();
        // Without a content location a notification never counts as a duplicate.
        return location != null && hasRow(context,
                Mms.CONTENT_LOCATION + " = ? AND " + Mms.MESSAGE_TYPE + " = ?",
                new String[] { new String(location, StandardCharsets.ISO_8859_1),
                        String.valueOf(PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND) });
    }

    /**
     * Finds the sent message a delivery report or read report refers to.
     *
     * @param pdu a DeliveryInd or a ReadOrigInd
     * @param type the message type of the pdu
     * @return the thread id and the message id of the sent message, both -1 when it is not found
     */
    public static long[] findThreadIdAndMessageId(Context context, GenericPdu pdu, int type) {
        long[] result = { -1, -1 };
        // The pdu must match type. Any type other than DELIVERY_IND is cast to ReadOrigInd, and a
        // mismatched pdu throws ClassCastException.
        byte[] messageId = type == PduHeaders.MESSAGE_TYPE_DELIVERY_IND
                ? ((DeliveryInd) pdu).getMessageId() : ((ReadOrigInd) pdu).getMessageId();
        if (messageId == null) {
            return result;
        }
        Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(),
                Mms.CONTENT_URI, new String[] { Mms.THREAD_ID, Mms._ID },
                Mms.MESSAGE_ID + " = ? AND " + Mms.MESSAGE_TYPE + " = ?",
                new String[] { new String(messageId, StandardCharsets.ISO_8859_1),
                        String.valueOf(PduHeaders.MESSAGE_TYPE_SEND_REQ) }, null);
        if (cursor != null) {
            try {
                // If several rows match, the first one is used. With none, both values stay -1.
                if (cursor.moveToFirst()) {
                    result[0] = cursor.getLong(0);
                    result[1] = cursor.getLong(1);
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Marks the stored PDU as read, so that it does not count as an unread message.
     */
    public static void updateReadStatus(Context context, Uri uri) {
        ContentValues values = new ContentValues(1);
        values.put(Mms.READ, 1);
        // The null selection updates every row under uri.
        SqliteWrapper.update(context, context.getContentResolver(), uri, values, null, null);
    }

    private static boolean hasRow(Context context, String selection, String[] selectionArgs) {
        Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(),
                Mms.CONTENT_URI, new String[] { Mms._ID }, selection, selectionArgs, null);
        // A null cursor, as from a failed query, counts as no rows.
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }
}
