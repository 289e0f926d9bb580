/*
 * Defines the column lists for querying SMS, MMS or combined message rows, and turns a cursor from
 * such a query into stored column indexes so rows can be read by int. A caller builds the cursor
 * with one of the projection arrays, then passes it with the matching type constant to the
 * constructor; the type decides which groups of index fields get resolved.
 */
package com.sonyericsson.conversations.model;

import android.database.Cursor;
import android.provider.Telephony;

public final class MessageProjection {

    /**
     * Projection types for the constructor: SMS skips the MMS group, MMS skips the SMS group, and
     * COMMON resolves every group including the combined-only columns.
     */
    public final static int SMS = 1;
    public final static int MMS = 2;
    public final static int COMMON = 3;

    public final static String DATE = "date";
    public final static String STAR_STATUS = "star_status";
    public final static String DELIVERY_STATUS = "delivery_status";
    public final static String NORMALIZED_DATE = "normalized_date";
    public final static String READ = "read";
    public final static String SEQUENCE_TIME = "sequence_time";

    /**
     * Combined projection of 19 columns, matching the 19 index fields; under COMMON each index is
     * looked up by name, so column order here does not change the results.
     */
    public static final String[] COMMON_PROJECTION = {
        "transport_type",
        Telephony.BaseMmsColumns._ID,
        READ,
        DATE,
        NORMALIZED_DATE,
        DELIVERY_STATUS,
        STAR_STATUS,
        Telephony.TextBasedSmsColumns.TYPE,
        Telephony.TextBasedSmsColumns.BODY,
        Telephony.TextBasedSmsColumns.STATUS,
        "semc_message_priority",
        Telephony.BaseMmsColumns.MESSAGE_TYPE,
        Telephony.BaseMmsColumns.MESSAGE_BOX,
        Telephony.BaseMmsColumns.SUBJECT,
        Telephony.BaseMmsColumns.SUBJECT_CHARSET,
        Telephony.BaseMmsColumns.DELIVERY_REPORT,
        Telephony.BaseMmsColumns.READ_REPORT,
        "err_type",
        Telephony.BaseMmsColumns.PRIORITY,
    };

    /**
     * The combined columns plus SEQUENCE_TIME after STAR_STATUS; the constructor resolves no index
     * for that extra column, and the name lookups keep the others correct.
     */
    public static final String[] SEQUENCE_TIME_ORDERED_COMMON_PROJECTION = {
        "transport_type",
        Telephony.BaseMmsColumns._ID,
        READ,
        DATE,
        NORMALIZED_DATE,
        DELIVERY_STATUS,
        STAR_STATUS,
        SEQUENCE_TIME,
        Telephony.TextBasedSmsColumns.TYPE,
        Telephony.TextBasedSmsColumns.BODY,
        Telephony.TextBasedSmsColumns.STATUS,
        "semc_message_priority",
        Telephony.BaseMmsColumns.MESSAGE_TYPE,
        Telephony.BaseMmsColumns.MESSAGE_BOX,
        Telephony.BaseMmsColumns.SUBJECT,
        Telephony.BaseMmsColumns.SUBJECT_CHARSET,
        Telephony.BaseMmsColumns.DELIVERY_REPORT,
        Telephony.BaseMmsColumns.READ_REPORT,
        "err_type",
        Telephony.BaseMmsColumns.PRIORITY,
    };

    /**
     * Seven columns: the three shared ones plus the four read into the SMS index group.
     */
    public final static String[] SMS_PROJECTION = {
        Telephony.BaseMmsColumns._ID,
        READ,
        DATE,
        Telephony.TextBasedSmsColumns.TYPE,
        Telephony.TextBasedSmsColumns.BODY,
        Telephony.TextBasedSmsColumns.STATUS,
        "semc_message_priority",
    };

    /**
     * Ten columns: the three shared ones plus the seven read into the MMS index group.
     */
    public final static String[] MMS_PROJECTION = {
        Telephony.BaseMmsColumns._ID,
        READ,
        DATE,
        Telephony.BaseMmsColumns.MESSAGE_TYPE,
        Telephony.BaseMmsColumns.MESSAGE_BOX,
        Telephony.BaseMmsColumns.SUBJECT,
        Telephony.BaseMmsColumns.SUBJECT_CHARSET,
        Telephony.BaseMmsColumns.DELIVERY_REPORT,
        Telephony.BaseMmsColumns.READ_REPORT,
        Telephony.BaseMmsColumns.PRIORITY,
    };

    /**
     * Filled from Cursor.getColumnIndex, which gives -1 when the cursor lacks the column; a field
     * skipped for the chosen type keeps Java's default 0.
     */
    public int mColumnMsgId;
    public int mColumnRead;
    public int mColumnDate;
    public int mColumnNormalizedDate;
    public int mColumnDeliveryStatus;
    public int mColumnStarStatus;
    public int mColumnMsgType;
    public int mColumnSmsType;
    public int mColumnSmsBody;
    public int mColumnSmsStatus;
    public int mColumnSmsPriority;
    public int mColumnMmsMessageType;
    public int mColumnMmsMessageBox;
    public int mColumnMmsSubject;
    public int mColumnMmsSubjectCharset;
    public int mColumnMmsDeliveryReport;
    public int mColumnMmsReadReport;
    public int mColumnMmsErrorType;
    public int mColumnMmsPriority;

    /**
     * Holds the type constant given at construction, which tells which index groups were resolved.
     */
    public int mProjectionType;

    public MessageProjection(Cursor cursor, int projectionType) {

        mProjectionType = projectionType;
        mColumnMsgId = cursor.getColumnIndex(Telephony.Sms._ID);
        mColumnRead = cursor.getColumnIndex(Telephony.Sms.READ);
        mColumnDate = cursor.getColumnIndex(Telephony.BaseMmsColumns.DATE);

        // Transport type, normalized date, error type, delivery status and star status appear only
        // in the combined projection, so only COMMON resolves them.
        if (projectionType == COMMON) {
            mColumnMsgType = cursor.getColumnIndex("transport_type");
            mColumnNormalizedDate = cursor.getColumnIndex(NORMALIZED_DATE);
            mColumnMmsErrorType = cursor.getColumnIndex("err_type");
            mColumnDeliveryStatus = cursor.getColumnIndex(MessageProjection.DELIVERY_STATUS);
            mColumnStarStatus = cursor.getColumnIndex(MessageProjection.STAR_STATUS);
        }

        // Runs for SMS and COMMON; a type matching no constant also lands here and in the MMS
        // block, resolving both groups but not the COMMON-only five.
        if (projectionType != MMS) {
            mColumnSmsType = cursor.getColumnIndex(Telephony.Sms.TYPE);
            mColumnSmsBody = cursor.getColumnIndex(Telephony.Sms.BODY);
            mColumnSmsStatus = cursor.getColumnIndex(Telephony.Sms.STATUS);
            mColumnSmsPriority = cursor.getColumnIndex("semc_message_priority");
        }

        if (projectionType != SMS) {
            mColumnMmsMessageType = cursor.getColumnIndex(Telephony.BaseMmsColumns.MESSAGE_TYPE);
            mColumnMmsMessageBox = cursor.getColumnIndex(Telephony.BaseMmsColumns.MESSAGE_BOX);
            mColumnMmsSubject = cursor.getColumnIndex(Telephony.BaseMmsColumns.SUBJECT);
            mColumnMmsSubjectCharset = cursor.getColumnIndex(Telephony.BaseMmsColumns.SUBJECT_CHARSET);
            mColumnMmsDeliveryReport = cursor.getColumnIndex(Telephony.BaseMmsColumns.DELIVERY_REPORT);
            mColumnMmsReadReport = cursor.getColumnIndex(Telephony.BaseMmsColumns.READ_REPORT);
            mColumnMmsPriority = cursor.getColumnIndex(Telephony.BaseMmsColumns.PRIORITY);
        }
    }
}
