package com.sonyericsson.conversations.backup;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Conversations Backup Agent implementation responsible for backing up and restoring SMS messages
 */
public class MessagesBackupAgent extends BackupAgent {

    /** Debug TAG */
    static final String TAG = "Conversations MessagesBackupAgent";

    /**
     * Static and guarded by the class lock, so the flag is shared by every agent instance and can
     * be set by code outside this agent.
     */
    private static boolean mRestoreIsOnGoing = false;

    private DatabaseWriter mDatabaseWriter = null;

    /**
     * Check if the Restore is happening
     *
     * @return mRestoreIsOnGoing
     */
    public static synchronized boolean ismRestoreIsOnGoing() {
        return mRestoreIsOnGoing;
    }

    /**
     * Sets the values for mRestoreIsOnGoing
     *
     * @param isOnGoing whether a restore is in progress
     */
    static synchronized void setmRestoreIsOnGoing(boolean isOnGoing) {
        mRestoreIsOnGoing = isOnGoing;
    }

    @Override
    public void onCreate() {
        // The writer is built once per agent; onRestore runs it only when no restore is already
        // flagged as running.
        mDatabaseWriter = new DatabaseWriter(MessagesBackupAgent.this);
    }

    /**
     * On Backup, messages are read from sms database and are converted to xml format and written to
     * the BackupDataOutput stream as key-value pairs
     *
     * @param oldState file containing old state
     * @param data file containing Backup data stream
     * @param newState file containing new state
     * @throws IOException reading or writing the state fails
     */

    @Override
        public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState)
                    throws IOException {

        // Old state manager, manages the state of messages during the last backup
        SmsStateManager oldSmsStateManager = new SmsStateManager();

        // New state manager, manages the state of messages during the present backup
        SmsStateManager newSmsStateManager = new SmsStateManager();

        //reading old sms state for deleted messages
        oldSmsStateManager.readOldSmsState(oldState);
        // The old state must be read first; reading the database removes every still-present key
        // from it, so only keys of deleted messages remain for the wipe step.
        if (!smsMessagesBackup(data, oldSmsStateManager, newSmsStateManager)) {
            throw new IOException("SMS backup did not complete");
        }
        // New state manager writes the current state
        newSmsStateManager.writeNewSmsState(newState);
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState)
                                throws IOException {
        SmsStateManager smsStateManager = new SmsStateManager();
        // The restored XML is written to a file first; the database writer runs only after the
        // whole stream has been consumed.
        boolean restored = smsMessagesRestore(data, smsStateManager);

        // If a restore is already running, the writer is not started again, so one restore cannot
        // overlap another.
        if (restored && !ismRestoreIsOnGoing()) {
            mDatabaseWriter.execute();
        }

        // Write the backup state blob for this new Backup
        // so that they can determine what to backup next time.
        smsStateManager.writeNewSmsState(newState);
    }

    private boolean smsMessagesBackup(BackupDataOutput data, SmsStateManager oldSmsStateManager,
            SmsStateManager newSmsStateManager) {
        // Failures are logged and reported as false rather than thrown, so onBackup decides
        // whether the new state is written.
        boolean success ;

        try {
            MessagesReader messagesReader = new MessagesReader(getApplicationContext(),
             MessagesBackupAgent.this);
            ArrayList<SmsModel> smsList = messagesReader.acquireSmsList(data ,oldSmsStateManager,
                    newSmsStateManager);

            //Deleting messages which are in old state but not in new state
            wipeDeletedMessages(data, oldSmsStateManager, "KEY_SMS_");
            // Messages may already have been uploaded in batches by the reader when memory ran
            // low; this uploads only what is left in the list.
            if (!smsList.isEmpty()) {
                backupSmsMessages(data, smsList);
            }
            // The state entity is written even when no message changed, so a restore can rebuild
            // the state for the next backup.
            backupSmsState(data, newSmsStateManager);
            success = true;
        } catch (IOException e) {
            Log.e(TAG, "IOException while backingup sms messages " + e.toString());
            success = false;
        }

        return success;
    }

    /**
     * Handles restoring of messages from the backup, where the XMl document is written to a single
     * file from the BackupDataInput stream.
     *
     * @param data the backup data key-value pairs should be reading from here
     * @param smsStateManager  the messages which are being restored should be stored in this new
     * sms state manager
     * @return status of the restore
     */
    private boolean smsMessagesRestore(BackupDataInput data, SmsStateManager smsStateManager) {
        boolean restoreStatus = false;
        FileOutputStream smsOutputStream = null;

        try {

            // The builder starts with the XML declaration, so the temporary file begins with the
            // declaration followed by the opening SmsList tag.
            XMLBuilder smsBuilder = new XMLBuilder();

            smsBuilder.addStartingTag("SmsList");

            //TemporarySmsFile is a file onto which the backup data is read from the stream and
            //written
            File smsLogFile = new File(getFilesDir(), "TempSmsFile");
            smsOutputStream = new FileOutputStream(smsLogFile);

            smsOutputStream.write(smsBuilder.getXMLDocument().getBytes("UTF-8"));

            // Every entity with key KEY_SMS_ holds one complete Sms element, so writing them one
            // after another between the SmsList tags forms a single document.
            while (data.readNextHeader()) {
                //Get the lengths of the data
                int dataSize = data.getDataSize();

                // Entities with size zero or less carry no bytes and are passed over without being
                // read.
                if (dataSize > 0) {
                    // Data for the key
                    byte[] dataBuf = new byte[dataSize];
                    data.readEntityData(dataBuf, 0, dataSize);
                    // Check if the key is Sms key
                    if (data.getKey().contains("KEY_SMS_")) {
                        smsOutputStream.write(dataBuf);
                    } else if (data.getKey().contains("Sms_State_Key")) {
                        smsStateManager.saveSmsStateForWriteNewState(dataBuf);
                    } else {
                        // The entity data was already read into dataBuf above, so this skip comes
                        // after the read.
                        data.skipEntityData();
                    }
                }
            }

            // Clearing also drops the XML declaration, so only the closing tag is appended at the
            // end of the file.
            smsBuilder.clear();
            smsBuilder.addClosingTag("SmsList");
            smsOutputStream.write(smsBuilder.getXMLDocument().getBytes("UTF-8"));
            restoreStatus = true;

        } catch (IOException e) {
            Log.e(TAG, "IOException while restoring sms messages " + e.toString());
            restoreStatus = false;
        } finally {
            // Closing happens on both success and failure; a file left from a failed restore is
            // not deleted here.
            closeOutputStream(smsOutputStream);
        }

        return restoreStatus;
    }

    /**
     * The ArrayList of SMS messages acquired from the MessageReader is converted to xml document
     * and is written to a backup data stream
     *
     * @param data the backup data messages should be written to this backup data stream
     * @param smsMessages the arraylist of SMS messages
     * @throws UnsupportedEncodingException
     * @throws IOException writing to the data stream fails
     */
    public void backupSmsMessages(BackupDataOutput data, ArrayList<SmsModel> smsMessages)
                throws UnsupportedEncodingException, IOException {
        //XMLBuilder is an Object to build xml document
        XMLBuilder xmlBuilder = new XMLBuilder();
        //Makes sure that the xmlBuilder object is empty
        xmlBuilder.clear();

        for (SmsModel sms : smsMessages) {
            // Caller 0 builds the full key from type, read, seen, status, locked, date and
            // address, so a change to any of these fields gives the message a new key.
            String keyString = SmsStateManager.generateSmsStateKey(sms, 0);

            //In order to process the data sms messages are represented as a xml document
            xmlBuilder.addStartingTag("Sms");
            xmlBuilder.addTag("Address", sms.getAddress());
            xmlBuilder.addTag("Date", sms.getDate());
            xmlBuilder.addTag("Protocol", sms.getProtocol());
            xmlBuilder.addTag("Read", sms.getRead());
            xmlBuilder.addTag("Status", sms.getStatus());
            xmlBuilder.addTag("Type", sms.getType());
            xmlBuilder.addTag("ReplyPathPresent", sms.getPathPresent());
            xmlBuilder.addTag("Body", sms.getBody());
            xmlBuilder.addTag("ServiceCenter", sms.getServiceCenter());
            xmlBuilder.addTag("Locked", sms.getLocked());
            xmlBuilder.addTag("Seen", sms.getSeen());
            xmlBuilder.addClosingTag("Sms");
            // Each sms object is converted to XML document, in key value format and
            // uploaded
            // The key is the prefix followed by the sms state key of the message
            uploadBytes(data, "KEY_SMS_" + keyString, xmlBuilder
                        .getXMLDocument().getBytes("UTF-8"));
            // The builder is cleared after each upload so every entity holds a single Sms element;
            // the first one also has no XML declaration, because clear() above removed it.
            xmlBuilder.clear();
        }
    }

    /**
     * Uploads the xml document as bytes in 1kb chunks to the stream
     *
     * @param data  the backup data is written to this back up data stream
     * @param key unique value for the the entity
     * @param bytes data bytes
     * @throws IOException writing to the data stream fails
     */
    private void uploadBytes(BackupDataOutput data, String key, byte[] bytes) throws IOException {
        // For example, 2500 bytes gives ceil(2.44) = 3 chunks of 1024, 1024 and 452 bytes; an
        // empty array gives 0 chunks and only a header.
        int numberOfChunks = (int)Math.ceil(bytes.length / 1024.0);
        int bytesLength = bytes.length;
        int start = 0;
        byte[] buffer = new byte[1024];

        // The header declares the full length before any chunk is written, so the sum of the chunk
        // sizes must equal bytesLength.
        data.writeEntityHeader(key, bytesLength);
        for (int i = 0; i < numberOfChunks; i++) {
            if (start + 1024 > bytesLength) {
                // Only the last, shorter chunk gets an exact-size buffer, so writeEntityData never
                // sends the stale bytes left from the previous chunk.
                buffer = new byte[bytesLength - start];
                System.arraycopy(bytes, start, buffer, 0, bytesLength - start);
            } else {
                System.arraycopy(bytes, start, buffer, 0, 1024);
            }
            start += 1024;
            data.writeEntityData(buffer, buffer.length);
        }
    }

    /**
     * The current state of the messages should be backed up, which will be helpful on the next
     * backup.
     *
     * @param data the backup data messages should be written to this backup data stream
     * @param newStateFileManager the backed up messages are taken from New state manager
     * @throws UnsupportedEncodingException
     * @throws IOException Writing to the data stream fails
     */
    private void backupSmsState(BackupDataOutput data, SmsStateManager newStateFileManager)
                                throws IOException {
        List<String> messageList = newStateFileManager.getMessages();
        // With no messages, no state entity is written, and the entity left from the previous
        // backup stays as it was.
        if (messageList != null && messageList.size() > 0) {
            // join the messages by adding delimiter "|"
            byte[] buffer = TextUtils.join("|", messageList)
                        .getBytes("UTF-8");
            data.writeEntityHeader("Sms_State_Key", buffer.length);
            data.writeEntityData(buffer, buffer.length);
        }
    }

    /**
     * Wipe the deleted messages from the backup.
     *
     * @param data backup data output, flush completed backups
     * @param oldSmsStateManager old state manager, containing messages during the last backup
     * @param key for the messages
     * @throws IOException writing to the data stream fails
     */
    private void wipeDeletedMessages(BackupDataOutput data, SmsStateManager oldSmsStateManager,
                                String key) throws IOException {
        // After acquireSmsList runs, the old state holds only keys no longer found in the
        // database; each key is deleted from the backup set.
        if (oldSmsStateManager.messageListSize() > 0) {
            List<String> deletedMessagesList = oldSmsStateManager.getMessages();
            for (String keyValue : deletedMessagesList) {
                if (keyValue != null) {
                    //negative values indicate that the changes should be deleted
                    data.writeEntityHeader(key + keyValue, -1);
                }
            }
        }
    }

    /**
     * Handles the exceptions and closes the given stream
     *
     */
    public void closeOutputStream(FileOutputStream fos) {
        // Accepts null, so it can be called from a finally block even if opening the stream
        // failed.
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                Log.e(TAG, "Error in closing Output Stream. " + e.toString());
            }
        }
    }

}
