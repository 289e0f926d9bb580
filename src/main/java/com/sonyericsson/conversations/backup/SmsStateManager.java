package com.sonyericsson.conversations.backup;

import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class manages the old/new state files of SMS and methods to read and write to parcel file
 *
 */
class SmsStateManager {

    /** Debug TAG */
    static final String TAG = "Conversations SmsStateManager";

    //Holds the message keys read from the previous state file, which are compared with the new ones
    //During recovery, values from backup will be saved here in order to restore
    private CopyOnWriteArrayList<String> mMessagesList = new CopyOnWriteArrayList<String>();

    /**
     * Constructor to create a new state manager
     */
    public SmsStateManager() {
    }

    /**
     * Checks whether a message is present in state file
     *
     * @param message key identifying the SMS message
     * @return if message present return true else false
     */
    public boolean hasMessage(String message) {
        // Copy-on-write list, so iterating over getMessages() does not fail while the list is
        // changed.
        return mMessagesList != null && !TextUtils.isEmpty(message)
                    && mMessagesList.contains(message);
    }

    /**
     * Removes the message from the state file.
     *
     * @param message key identifying the SMS message
     */
    public void removeMessage(String message) {
        if (mMessagesList != null) {
            mMessagesList.remove(message);
        }
    }

    /**
     * gives the size of the message list
     *
     *
     */
    public int messageListSize() {
        return mMessagesList != null ? (mMessagesList.size()) : 0;
    }

    /**
     * Return the current messages list.
     *
     * @return mMessagesList messages list
     */
    public List<String> getMessages() {
        // Returns the live list, not a copy; changes made by callers change this state.
        return mMessagesList;
    }

    /**
     * Reads the old state file to get the messages which were present at the time of last backup
     *
     * @param oldState the messages during last back up are read from this parcel stream
     */
    public void readOldSmsState(ParcelFileDescriptor oldState) throws IOException {
        // The list is cleared first, so an empty or missing old state leaves no keys and nothing
        // is wiped.
        mMessagesList.clear();

        FileInputStream oldStateFileInputStream = null;
        if (oldState != null) {
            oldStateFileInputStream = new FileInputStream(oldState.getFileDescriptor());
        }
        try {
            int fileSize;
            if (oldStateFileInputStream != null && oldStateFileInputStream.available() > 0) {
                // The buffer is sized from the channel size, and a single read() call fills it; a
                // short read leaves trailing zero bytes.
                fileSize = (int)oldStateFileInputStream.getChannel().size();
                byte[] buffer = new byte[fileSize];
                if (oldStateFileInputStream.read(buffer) != -1) {
                    parseSmsStateKey(buffer);
                }
            }
        } finally {
            if (oldStateFileInputStream != null) {
                oldStateFileInputStream.close();
            }
        }
    }

    /**
     * Writing the New state of the SMS for the next backup phase as to calculate the deleted
     * messages
     *
     * @param newState the messages during present back up are written to this parcel stream
     */
    public void writeNewSmsState(ParcelFileDescriptor newState) throws IOException {
        DataOutputStream newStateStream = null;

        try {
            List<String> messageList = getMessages();
            // With no messages the new state file is left empty, so the next backup reads no old
            // keys.
            if (messageList != null && messageList.size() > 0) {
                // join the messages by adding delimiter "|"
                byte[] buffer = TextUtils.join("|", messageList)
                            .getBytes("UTF-8");
                newStateStream = new DataOutputStream(
                            new FileOutputStream(newState.getFileDescriptor()));
                newStateStream.write(buffer);
            }
        } finally {
            if (newStateStream != null) {
                newStateStream.close();
            }
        }
    }

    /**
     * Saves the sms state during restore, which will be used while creating new sms state
     *
     * @param buffer messages bytes of old sms state read during restore
     * @throws UnsupportedEncodingException
     */
    public void saveSmsStateForWriteNewState(byte[] buffer) throws UnsupportedEncodingException {
        // The list is replaced rather than merged; if several state entities arrive, only the last
        // one is kept.
        mMessagesList.clear();
        parseSmsStateKey(buffer);
    }

    /**
     * Updates the new messages for SMS state during backup and restore with key generated from
     * unique attributes
     *
     * @param smsModel  the messages from the sms model which are saved to the SmsStateManager
     * @param caller states the caller. 1 or 0 is sent as argument to indicate whether the caller is
     * DB or Backup
     */
    public void updateSmsStateForBackupAndRestore(SmsModel smsModel, int caller) {
        String keyString = generateSmsStateKey(smsModel, caller);
        mMessagesList.add(keyString);
    }

    /**
     * Helper method to generate SmsState key
     *
     * @param smsModel the model from which the key is generated
     * @param caller states the caller. 1 or 0 is sent as argument to indicate whether the caller is
     * DB or Backup
     * @return the key string generated
     */
    public static String generateSmsStateKey(SmsModel smsModel, int caller) {
        String keyString;
        String dateString = smsModel.getDate();
        // A null address becomes a single space, so the key never contains the text "null" for the
        // address.
        String addressString = smsModel.getAddress() == null ? " " : smsModel.getAddress();
        if (caller == 0) {
            String type = smsModel.getType();
            String read = smsModel.getRead();
            String seen = smsModel.getSeen();
            String status = smsModel.getStatus();
            String locked = smsModel.getLocked();
            // An address with ";" holds several recipients, and the key uses the fixed suffix
            // Group instead of the address list.
            if (addressString.contains(";")) {
                keyString = type + "-" + read
                            + "-" + seen + "-"
                            + status + "-" + locked
                            + "_" + dateString + "_"
                            + "Group";
            } else {
                // Example: type 1, read 1, seen 1, status -1, locked 0, date 1000, address 555
                // gives "1-1-1--1-0_1000_555".
                keyString = type + "-" + read
                            + "-" + seen + "-"
                            + status + "-" + locked + "_"
                            + dateString + "_" + addressString;
            }
        } else {
            if (addressString.contains(";")) {
                // The short key has only the date and Group or the address, e.g. "1000_555", so it
                // never equals a caller 0 key for the same message.
                keyString = dateString + "_" + "Group";
            } else {
                keyString = dateString + "_" + addressString;
            }
        }

        return keyString;
    }

    /**
     * Parses the SmsState keys separated by "|"
     *
     * @param buffer bytes of old sms state list to be parsed
     * @throws UnsupportedEncodingException
     */
    private void parseSmsStateKey(byte[] buffer) throws UnsupportedEncodingException {

        String smsStateString = new String(buffer, "UTF-8");

        if (!TextUtils.isEmpty(smsStateString)) {
            // "|" is a regex metacharacter and must be escaped; a key that contains "|" itself
            // would be split into two keys.
            String[] messagesKeyArray = TextUtils.split(smsStateString, "\\|");
            for (String key : messagesKeyArray) {
                mMessagesList.add(key);
            }
        }
    }
}
