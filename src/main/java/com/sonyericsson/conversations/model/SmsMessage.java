/*
 * Wraps one SMS row from the telephony provider as a Message, and turns incoming
 * android.telephony.SmsMessage parts into provider rows. Reads go through fromUri, fromUriEx or
 * fromCursor. These copy the row's date, box, body and subscription through the cursor
 * constructor. getUri then builds the row URI lazily from mId, and setRead, getDetails and
 * getSentDateOnServer query or update that URI. Writes go from replaceMessage to storeMessage, and
 * both build their values with extractContentValues and getBodyFromMessages; replaceMessage
 * updates the first inbox row matching address and protocol, otherwise it falls back to
 * storeMessage.
 */
package com.sonyericsson.conversations.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Sms;
import android.text.TextUtils;

import com.android.mms.MmsConfig;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.util.DateFormatter;
import com.sonyericsson.provider.MessageProjection;
import com.sonyericsson.provider.MessageProjection.MessageProjectionType;
import com.sonyericsson.provider.SmsMessageUtil;
import com.velnenor.conversations.debug.LogUtil;
import android.database.sqlite.SqliteWrapper;

/**
 * Both constructors set type to 0, so every instance of this class carries that type value.
 */
public final class SmsMessage extends Message {

    /**
     * Null when the BODY column is null; toString maps that case to an empty string.
     */
    public String bodyText;

    // Additional values, only set by fromUriEx
    public long mThreadId = -1;
    public String mAddress = null;
    public String mServiceCenter = null;
    public int mOriginPriority = 1;

    /**
     * Builds a message with no provider row; used only by createDraft, which then sets box to 1.
     */
    private SmsMessage(Context context) {
        super(context);
        type = 0;
    }

    /**
     * Expects the cursor already on a row, as fromUri and fromUriEx ensure with moveToFirst; the
     * projection must contain DATE, TYPE, BODY and SUBSCRIPTION_ID, since getColumnIndex returns
     * -1 for an absent column.
     */
    private SmsMessage(Context context, Cursor sms, MessageProjectionType messageProjectionType) {
        super(context, sms, messageProjectionType);
        type = 0;

        date = sms.getLong(sms.getColumnIndex(Sms.DATE));
        // Map the provider message type to the internal box value
        switch(sms.getInt(sms.getColumnIndex(Sms.TYPE))) {
            case Sms.MESSAGE_TYPE_SENT:
                box = 3;
                break;
            case Sms.MESSAGE_TYPE_INBOX:
                box = 0;
                break;
            case Sms.MESSAGE_TYPE_DRAFT:
                box = 1;
                break;
            case Sms.MESSAGE_TYPE_OUTBOX:
                box = 2;
                break;
            case Sms.MESSAGE_TYPE_FAILED:
                box = 4;
                break;
            case Sms.MESSAGE_TYPE_QUEUED:
                box = 5;
                break;
            // Any other provider type, such as MESSAGE_TYPE_ALL, leaves box at -1.
            default:
                box = -1;
        }
        bodyText = sms.getString(sms.getColumnIndex(Sms.BODY));
        setSubscriptionId(sms.getInt(sms.getColumnIndex(Sms.SUBSCRIPTION_ID)));
    }

    @Override
    public void setRead() {
        // Writes READ = 1 and then sets mRead, so this marks the message as read in both the
        // provider and this object.
        ContentValues values = new ContentValues(1);
        values.put(Sms.READ, 1);
        // The target comes from getUri, which is null when mId is negative and no mUri was set.
        mContext.getContentResolver().update(getUri(), values, null, null);

        mRead = true;
    }

    @Override
    public String getKey() {
        // The second getUri call returns the mUri cached by the first, so no new URI is built.
        if (getUri() == null) {
            return null;
        }
        return getUri().toString();
    }

    public static SmsMessage createDraft(Context context) {
        SmsMessage message = new SmsMessage(context);
        // Box 1 is the same value the cursor constructor assigns to MESSAGE_TYPE_DRAFT.
        message.box = 1;
        return message;
    }

    public static SmsMessage fromCursor(Context context, Cursor sms,
            MessageProjectionType messageProjection) {
        return new SmsMessage(context, sms, messageProjection);
    }

    /**
     * Returns null when the query yields no cursor or no row; the finally block closes the cursor
     * in every case.
     */
    public static SmsMessage fromUri(Context context, Uri uri) {
        SmsMessage message = null;
        Cursor sms = context.getContentResolver().query(uri,
                MessageProjection.getSmsProjection(), null, null, null);
        try {
            if (sms != null && sms.moveToFirst()) {
                message = fromCursor(context, sms, MessageProjectionType.SMS);
            }
        } finally {
            if (sms != null) {
                sms.close();
            }
        }
        return message;
    }

    /**
     * Same as fromUri but with SMS_PROJECTION_EX, then also copies thread id, address and service
     * center, which the cursor constructor does not read.
     */
    public static SmsMessage fromUriEx(Context context, Uri uri) {
        SmsMessage message = null;
        Cursor sms = context.getContentResolver().query(uri,
                MessageProjection.SMS_PROJECTION_EX, null, null, null);
        try {
            if (sms != null && sms.moveToFirst()) {
                message = fromCursor(context, sms, MessageProjectionType.SMS);
                // Set message specific values
                message.mThreadId = sms.getLong(sms.getColumnIndex(Sms.THREAD_ID));
                message.mAddress = sms.getString(sms.getColumnIndex(Sms.ADDRESS));
                message.mServiceCenter = sms.getString(sms.getColumnIndex(Sms.SERVICE_CENTER));
            }
        } finally {
            if (sms != null) {
                sms.close();
            }
        }
        return message;
    }

    @Override
    public Uri getUri() {
        // Caches the URI on the first call only when mId is not negative; for example mId 42 gives
        // Sms.CONTENT_URI with 42 appended. Once mUri is set it is returned as is, even if mId
        // changes later.
        if (mUri == null && mId >= 0) {
            mUri = ContentUris.withAppendedId(Sms.CONTENT_URI, mId);
        }
        return mUri;
    }

    @Override
    public String toString() {
        return bodyText == null ? "" : bodyText;
    }

    @Override
    public String getDetails() {
        // Assembles newline-separated label and value lines: type, recipient or sender, dates,
        // priority and, when present, delivery status. It runs its own query for the address, and
        // another through getSentDateOnServer for received messages.
        StringBuffer details = new StringBuffer();

        // Add type
        details.append(mContext.getString(R.string.conversations_strings_message_details_type_txt));
        details.append(" " +
                mContext.getString(R.string.conversations_strings_message_details_type_sms_txt));
        details.append("\n");

        // Add from or to
        String[] projection = {
                Sms.ADDRESS
        };
        Cursor cursor = mContext.getContentResolver().query(getUri(), projection, null, null, null);
        String address = null;
        // A missing row leaves address null, so only the To or From label is appended, without a
        // value.
        if (cursor != null && cursor.moveToFirst()) {
            address = cursor.getString(cursor.getColumnIndex(Sms.ADDRESS));
        } else {
            LogUtil.w("invalid cursor");
        }
        if (cursor != null) {
            cursor.close();
        }
        // Sent messages label the address as recipient; every other message labels it as sender.
        if (isSentMessage()) {
            details.append(mContext.getString(R.string.conversations_strings_message_details_to_txt));
        } else {
            details.append(
                    mContext.getString(R.string.conversations_strings_message_details_from_txt));
        }
        if (address != null) {
            details.append(" " + Participant.createAddressStringForMessageDetails(address));
        }

        DateFormatter df = DateFormatter.getFormatter(mContext);

        // Add date
        if (isSentMessage()) {
            details.append("\n");
            details.append(
                    mContext.getString(R.string.conversations_strings_message_details_sent_txt));
            // The same date field is shown under the sent label here and under the received label
            // for received messages.
            details.append(" " + (df.format(date, true)));
        }
        if (isReceivedMessage()) {
            long sentOnServerTimestamp = getSentDateOnServer();
            // A DATE_SENT of 0, or a missing row, skips the server sent line, so only the received
            // time appears.
            if (sentOnServerTimestamp > 0) {
                details.append("\n");
                details.append(
                        mContext.getString(R.string.conversations_strings_message_details_sent_txt));
                details.append(" " + (df.format(sentOnServerTimestamp, true)));
            }
            details.append("\n");
            details.append(
                    mContext.getString(R.string.conversations_strings_message_details_received_txt));
            details.append(" " + df.format(date, true));
        }

        // Add priority
        details.append("\n");
        details.append(
                mContext.getString(R.string.conversations_strings_message_details_priority_txt));
        // mPriority 0 selects the high-priority string and any other value the normal one.
        details.append(" " + (mPriority != 0 ? mContext.getString(R.string.conversations_strings_message_details_priority_normal_txt)
                : mContext.getString(R.string.conversations_strings_message_details_mms_priority_high_txt)));

        // Add delivery report status
        String status = getStatus();
        // A null or empty status from getStatus omits the status line entirely.
        if (!TextUtils.isEmpty(status)) {
            details.append("\n");
            details.append(
                    mContext.getString(R.string.conversations_strings_message_details_status_txt));
            details.append(" " + status);
        }

        return details.toString();
    }

    @Override
    public int getRawPriority() {
        // The numerical order in the database is
        // 0 High
        // 1 Normal
        // 2 Low
        return mPriority == 0 ? 2 : (mPriority == 1 ? 0
                : 0);
    }

    /**
     * Updates an existing inbox SMS with the same address and protocol identifier,
     * or stores a new one if none is found.
     *
     * @param context The application context
     * @param msgs The messages that are used to create the new SMS
     * @param subId The subscription id
     */
    public static Uri replaceMessage(Context context, android.telephony.SmsMessage[] msgs,
            int subId) {
        // Only the first part supplies address, dates and protocol, while all parts form the body;
        // msgs needs at least one element or msgs[0] throws.
        android.telephony.SmsMessage sms = msgs[0];
        ContentValues values = extractContentValues(context, sms);
        values.put(Sms.BODY, getBodyFromMessages(msgs));
        values.put(Sms.SUBSCRIPTION_ID, subId);

        ContentResolver resolver = context.getContentResolver();

        String originAddress;
        // The voicemail case uses the same thread-name string that extractContentValues stores as
        // ADDRESS, so the lookup can match such rows.
        if (sms.isCphsMwiMessage()) {
            originAddress = context.getString(R.string.conversations_strings_voicemail_thread_name);
        } else {
            originAddress = sms.getOriginatingAddress();
        }

        int protocolIdentifier = sms.getProtocolIdentifier();

        // Check if there are any existing messages with the same information
        String[] projection = new String[] {
                Sms._ID, Sms.ADDRESS, Sms.PROTOCOL
        };
        String selection = Sms.ADDRESS + " = ? AND "
                + Sms.PROTOCOL + " = ?";
        String[] selectionArgs = new String[] {
                originAddress, Integer.toString(protocolIdentifier)
        };
        // Searches only the inbox; the protocol identifier is compared as its decimal string, so 0
        // becomes "0".
        Cursor cursor = SqliteWrapper.query(context, resolver, Sms.Inbox.CONTENT_URI, projection,
                selection, selectionArgs, null);
        if (cursor != null) {
            try {
                // Only the first matching row is updated even if several match; the returned URI
                // is built on Sms.CONTENT_URI, not the inbox URI.
                if (cursor.moveToFirst()) {
                    long messageID = cursor.getLong(cursor.getColumnIndex(Sms._ID));
                    Uri messageUri = ContentUris.withAppendedId(Sms.CONTENT_URI, messageID);
                    SqliteWrapper.update(context, resolver, messageUri, values, null, null);
                    return messageUri;
                }
            } finally {
                // The finally block closes the cursor on the early return as well.
                cursor.close();
            }
        }

        // If no old messages were found, store one
        return storeMessage(context, msgs, subId);
    }

    /**
     * Store SMS messages
     *
     * @param context The application context
     * @param msgs The messages that are used to create the new SMS
     * @param subId The subscription id
     */
    public static Uri storeMessage(Context context, android.telephony.SmsMessage[] msgs,
            int subId) {
        // When SmsMessageUtil reports a duplicate, callers get null instead of that row's URI, and
        // nothing is inserted.
        Uri messageUri = SmsMessageUtil.isDuplicateMessage(context, msgs[0]);
        if (messageUri != null) {
            return null;
        }

        android.telephony.SmsMessage sms = msgs[0];
        ContentValues values = extractContentValues(context, sms);
        values.put(Sms.BODY, getBodyFromMessages(msgs));
        values.put(Sms.SUBSCRIPTION_ID, subId);

        ContentResolver resolver = context.getContentResolver();
        // Store it
        return SqliteWrapper.insert(context, resolver, Sms.Inbox.CONTENT_URI, values);
    }

    public static ContentValues extractContentValues(Context context,
                                                      android.telephony.SmsMessage sms) {
        // Fills the provider columns for one incoming part; BODY and SUBSCRIPTION_ID are left to
        // the callers.
        ContentValues values = new ContentValues();

        if (sms.isCphsMwiMessage()) {
            values.put(Sms.ADDRESS,
                    context.getString(R.string.conversations_strings_voicemail_thread_name));
        } else {
            values.put(Sms.ADDRESS, sms.getDisplayOriginatingAddress());
        }

        // DATE_SENT always takes the service-centre timestamp. DATE takes the device clock when
        // MmsConfig disables that timestamp; otherwise it takes the timestamp, falling back to the
        // device clock when it is 0.
        values.put(Sms.DATE_SENT, sms.getTimestampMillis());
        if (!MmsConfig.getUseSCTimestamp()) {
            // Not set the sc time stamp
            values.put(Sms.DATE, System.currentTimeMillis());
        } else {
            long rTime = sms.getTimestampMillis();
            if (rTime == 0) {
                // at least set the received time
                rTime = System.currentTimeMillis();
            }
            values.put(Sms.DATE, rTime);
        }
        values.put(Sms.PROTOCOL, sms.getProtocolIdentifier());
        // New rows start unread; setRead later writes 1 to the same column.
        values.put(Sms.READ, 0);
        if (!sms.getPseudoSubject().isEmpty()) {
            values.put(Sms.SUBJECT, sms.getPseudoSubject());
        }
        values.put(Sms.REPLY_PATH_PRESENT, sms.isReplyPathPresent() ? 1 : 0);
        values.put(Sms.SERVICE_CENTER, sms.getServiceCenterAddress());
        return values;
    }

    /**
     * @param msgs The array of SMS-messages that holds the message body
     * @return The message body
     */
    public static String getBodyFromMessages(android.telephony.SmsMessage[] msgs) {
        StringBuilder body = new StringBuilder();
        // Concatenates parts in array order with no separator, so parts "Hel" and "lo" give
        // "Hello"; an empty array gives an empty string.
        for (int i = 0; i < msgs.length; i++) {
            body.append(msgs[i].getDisplayMessageBody());
        }

        return body.toString();
    }

    @Override
    public AttachmentSummary getAttachmentType() {
        // Returns a new default AttachmentSummary on each call.
        return new AttachmentSummary();
    }

    @Override
    public void refreshDeliveryStatusField(Context context) {
        final String[] projection = new String[] {
                Sms.STATUS
        };
        ContentResolver resolver = context.getContentResolver();
        // Builds the URI from mId directly rather than through getUri. deliveryStatus stays
        // unchanged when no row is found, and try-with-resources closes the cursor.
        Uri uri = Uri.withAppendedPath(Sms.CONTENT_URI, String.valueOf(mId));
        try (
            Cursor cursor = resolver.query(uri, projection, null, null, null)
        ) {
            if (cursor != null && cursor.moveToFirst()) {
                deliveryStatus = cursor.getInt(cursor.getColumnIndex(Sms.STATUS));
            }
        }
    }

    /**
     * Returns 0 when the row or cursor is missing; getDetails treats 0 as having no server sent
     * time.
     */
    private long getSentDateOnServer() {
        final String[] projection = new String[]{Sms.DATE_SENT};
        long sentMillis = 0;
        ContentResolver resolver = mContext.getContentResolver();
        try (
            Cursor cursor = resolver.query(getUri(), projection, null, null, null)
        ) {
            if (cursor != null && cursor.moveToFirst()) {
                sentMillis = cursor.getLong(cursor.getColumnIndex(Sms.DATE_SENT));
            }
        }

        return sentMillis;
    }
}
