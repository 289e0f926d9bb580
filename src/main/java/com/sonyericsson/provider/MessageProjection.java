package com.sonyericsson.provider;

import android.provider.Telephony;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Sms;

/**
 * The columns the message model reads, per kind of query: the SMS table, the MMS table, or the
 * merged SMS and MMS rows of a conversation (COMMON).
 */
public final class MessageProjection {

    /**
     * The kind of query a cursor comes from, which decides how its rows are read.
     */
    public enum MessageProjectionType {
        SMS,
        MMS,
        COMMON
    }

    /**
     * Columns for the merged SMS and MMS rows. transport_type tells the two kinds apart. The
     * cursor's column indices follow this order.
     */
    public static final String[] COMMON_PROJECTION = {
        "transport_type",
        Telephony.BaseMmsColumns._ID,
        Sms.THREAD_ID,
        Sms.READ,
        Sms.DATE,
        "normalized_date",
        Sms.SUBSCRIPTION_ID,
        Sms.TYPE,
        Sms.BODY,
        Sms.STATUS,
        Mms.MESSAGE_BOX,
        Mms.MESSAGE_TYPE,
        Mms.MESSAGE_SIZE,
        Mms.SUBJECT,
        Mms.SUBJECT_CHARSET,
        Mms.DELIVERY_REPORT,
        Mms.PRIORITY,
        Mms.STATUS,
        Telephony.MmsSms.PendingMessages.ERROR_TYPE,
    };

    /**
     * Private and handed out only as clones, so callers cannot change the shared array.
     */
    private static final String[] SMS_PROJECTION = {
        Sms._ID,
        Sms.READ,
        Sms.DATE,
        Sms.TYPE,
        Sms.BODY,
        Sms.SUBSCRIPTION_ID,
    };

    /**
     * The SMS columns plus thread, address and service center.
     */
    public static final String[] SMS_PROJECTION_EX = {
        Sms._ID,
        Sms.READ,
        Sms.DATE,
        Sms.TYPE,
        Sms.BODY,
        Sms.SUBSCRIPTION_ID,
        Sms.THREAD_ID,
        Sms.ADDRESS,
        Sms.SERVICE_CENTER,
    };

    /**
     * MMS rows carry RESPONSE_STATUS where the merged projection reads STATUS.
     */
    private static final String[] MMS_PROJECTION = {
        Mms._ID,
        Mms.READ,
        Mms.DATE,
        Mms.SUBSCRIPTION_ID,
        Mms.MESSAGE_BOX,
        Mms.MESSAGE_TYPE,
        Mms.MESSAGE_SIZE,
        Mms.SUBJECT,
        Mms.SUBJECT_CHARSET,
        Mms.DELIVERY_REPORT,
        Mms.PRIORITY,
        Mms.RESPONSE_STATUS,
    };

    private MessageProjection() {
    }

    public static String[] getSmsProjection() {
        // A fresh copy for each caller.
        return SMS_PROJECTION.clone();
    }

    public static String[] getMmsProjection() {
        return MMS_PROJECTION.clone();
    }
}
