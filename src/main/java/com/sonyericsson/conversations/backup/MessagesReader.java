package com.sonyericsson.conversations.backup;

import android.app.backup.BackupDataOutput;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A MessagesReader reads messages from sms database in intervals and gives the ArrayList of
 * messages to the calling method.
 */
class MessagesReader {

    /** Debug TAG */
    static final String TAG = "Conversations MessagesReader";

    /**
     * The context is used only for the content resolver query.
     */
    private final Context mContext;
    private final MessagesBackupAgent mMessagesBackupAgent;

    // SMS projection parameters for querying the database
    private static final String[] SMS_PROJECTION = new String[] {
            "date",
            "address",
            "protocol",
            "read",
            "status",
            "type",
            "reply_path_present",
            "body",
            "service_center",
            "locked",
            "seen"
    };

    /**
     * @param mContext context used to query the sms database
     * @param messagesBackupAgent agent used to back up messages when memory runs low
     */
    public MessagesReader(Context mContext, MessagesBackupAgent messagesBackupAgent) {
        super();
        this.mContext = mContext;
        this.mMessagesBackupAgent = messagesBackupAgent;
    }

    /**
     * Reads the sms message and the status of the message and store it in SmsModel
     * @param cursor A Cursor object for the message
     * @param caller 1 or 0 indicates the caller by 1 if the caller is Db and 0 if backup
     * @return a SmsmModel object with the contents of the sms
     */
    public SmsModel acquireSmsModel(Cursor cursor, int caller) {
        SmsModel sms = new SmsModel();

        // Date and address are always read because both key forms need them; the query in
        // getCurrentDBMessagesList projects only these two columns.
        sms.setDate(cursor.getString(cursor.getColumnIndexOrThrow("date")));
        sms.setAddress(cursor.getString(cursor.getColumnIndexOrThrow("address")));

        // Caller 0 reads every column in SMS_PROJECTION; any other caller leaves the other fields
        // null, which is safe only with the short key form.
        if (caller == 0) {
            sms.setProtocol(cursor.getString(cursor.getColumnIndexOrThrow("protocol")));
            sms.setRead(cursor.getString(cursor.getColumnIndexOrThrow("read")));
            sms.setStatus(cursor.getString(cursor.getColumnIndexOrThrow("status")));
            sms.setType(cursor.getString(cursor.getColumnIndexOrThrow("type")));
            sms.setPathPresent(cursor.getString(cursor.getColumnIndexOrThrow("reply_path_present")));
            sms.setBody(cursor.getString(cursor.getColumnIndexOrThrow("body")));
            sms.setServiceCenter(cursor.getString(cursor.getColumnIndexOrThrow("service_center")));
            sms.setLocked(cursor.getString(cursor.getColumnIndexOrThrow("locked")));
            sms.setSeen(cursor.getString(cursor.getColumnIndexOrThrow("seen")));
        }
        return sms;
    }

    /**
     * This function reads the SMS from the sms database, checks for the already backed up SMS and
     * gives the list of the SMS to be backedup
     *
     * @param data backup data output, flush completed backups
     * @param oldSmsStateManager old state file containing messages during the last back up
     * @param newSmsStateManager new state file for write the SMS status
     *
     * @return the list of Sms for backup
     */
    public ArrayList<SmsModel> acquireSmsList(BackupDataOutput data,
            SmsStateManager oldSmsStateManager, SmsStateManager newSmsStateManager)
                        throws IOException {
        // smsList is an ArrayList to hold the Sms model object of a sms to be backed-up
        ArrayList<SmsModel> smsList = new ArrayList<SmsModel>();

        // Sorting by date ascending gives a stable order for the batches uploaded when memory runs
        // low.
        Cursor cursor = mContext.getContentResolver()
                .query(Telephony.Sms.CONTENT_URI, SMS_PROJECTION, null, null, "date ASC");
        try {
            // traverse through every SMS and save them in SmsModel object which is later added to
            // ArrayList
            if (cursor != null && cursor.moveToFirst()) {
                // The new state records every message, including the ones skipped below, so
                // skipped messages are never treated as deleted.
                Runtime runtime = Runtime.getRuntime();
                do {
                    SmsModel smsModel = acquireSmsModel(cursor, 0);
                    newSmsStateManager.updateSmsStateForBackupAndRestore(smsModel,
                            0);
                    String keyString = SmsStateManager.generateSmsStateKey(smsModel,
                            0);
                    // Checking if the current message is not already present in old state manager
                    if (oldSmsStateManager.hasMessage(keyString)) {
                        // Removing the backed up messages from the old state manager.
                        // At the end, old state manager should have messages which are deleted
                        // after the last back up
                        oldSmsStateManager.removeMessage(keyString);
                    } else if (TextUtils.isEmpty(smsModel.getAddress())
                                && Integer.parseInt(smsModel.getType()) == 1) {
                        // In a do-while, continue still runs cursor.moveToNext(), so this skips
                        // the message without ending the loop.
                        continue;
                    } else {
                        // Adding the SMS to the list
                        smsList.add(smsModel);
                        // if free memory space less than 1 Mb , save the sms to backup stream
                        // and free the Array list of messages
                        if (runtime.freeMemory() < 1048576L) {
                            Log.d(TAG, "Free memory less than 1M. Backing up messages ");
                            mMessagesBackupAgent.backupSmsMessages(data, smsList);
                            smsList.clear();
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (IllegalArgumentException ie) {
            // A missing column ends the loop early; the messages collected so far are still
            // returned, and the rest of the database is not read.
            Log.e(TAG, "SMS Field data cannot be read from :: " + ie);
        } finally {
            if (cursor != null) cursor.close();
        }
        return smsList;
    }

    /**
     *
     * This function reads the SMS from the content Uri and adds a key made of the date and
     * address of each SMS to the given state manager.
     *
     * @param context Application's context
     * @param uri Content Uri from which messages are read
     * @param mDBSmsStateManager local sms state manager
     */
    public void getCurrentDBMessagesList(Context context, Uri uri,
                SmsStateManager mDBSmsStateManager) {
        // Only date and address are projected, matching the short key built with caller 1.
        Cursor cursor = context.getContentResolver().query(uri,
                new String[] { "date", "address" }, null, null,
                "date ASC");
        try {
            // traverse through all SMS
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    SmsModel smsModel = acquireSmsModel(cursor, 1);
                    // Keys are appended, so duplicate date and address pairs give duplicate
                    // entries.
                    mDBSmsStateManager.updateSmsStateForBackupAndRestore(smsModel,
                            1);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }
}
