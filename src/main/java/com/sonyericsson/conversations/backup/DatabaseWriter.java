package com.sonyericsson.conversations.backup;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;

import com.sonyericsson.provider.TelephonyExtra;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Handles saving of message messages to the Database.
 */
class DatabaseWriter extends AsyncTask<Void, Void, Void> {
    final static String TAG = "Conversations DatabaseWriter";

    static final String SEQUENCE_TIME = "sequence_time";

    private final Context mContext;

    private final SmsStateManager mDBSmsStateManager;

    public DatabaseWriter(Context context) {
        this.mContext = context;
        mDBSmsStateManager = new SmsStateManager();
    }

    @Override
    protected Void doInBackground(Void... obj) {

        try {
            // The flag is cleared in finally so an exception during restore cannot leave it set.
            MessagesBackupAgent.setmRestoreIsOnGoing(true);
            restoreSms();
        } finally {
            MessagesBackupAgent.setmRestoreIsOnGoing(false);
        }

        return null;
    }

    private void restoreSms() {
        XMLParser smsMessagesparser = new XMLParser(0, this);
        MessagesReader messagesReader = new MessagesReader(mContext, null);
        // Loads the messages already in the database first so duplicates from the backup can be
        // skipped below.
        messagesReader.getCurrentDBMessagesList(mContext, Telephony.Sms.CONTENT_URI, mDBSmsStateManager);
        parseMessagesList(mContext, smsMessagesparser, BackupRestoreConstants.TEMP_FILE_SMS);
        ArrayList<SmsModel> smsMessages = smsMessagesparser.getSmsMessagesList();
        if (!smsMessages.isEmpty()) {
            saveSmsMessagesToDatabase(smsMessages);
            // Clears the parser's list once saved so the messages are not held in memory.
            smsMessagesparser.clearSmsMessagesList();
        }
    }

    /**
     * Saves SMS messages into the SMS provider table.
     * 
     * @param smsMessages list of SMS messages to save to database
     */
    public void saveSmsMessagesToDatabase(ArrayList<SmsModel> smsMessages) {
        if (smsMessages != null) {
            ArrayList<ContentValues> allSmsValues = new ArrayList<ContentValues>();

            int smsMessagesSize = smsMessages.size();
            final Uri smsBackupRestoreUri = Uri.parse("content://sms/backup-restore/");
            for (int mCount = 0; mCount < smsMessagesSize; mCount++) {
                SmsModel smsModel = smsMessages.get(mCount);
                // The key identifies a message by its contents; a message whose key is already
                // known is not inserted again.
                String keyString = SmsStateManager.generateSmsStateKey(smsModel, 1);

                /**
                 * Do a check to see if this message has already been restored or was present
                 * already. If so, we ignore and go to the next message.
                 */
                if (mDBSmsStateManager == null || !mDBSmsStateManager.hasMessage(keyString)) {
                    long threadId = 0;
                    // Only drafts without an address get their own thread; all other messages
                    // leave the thread id to the provider.
                    if (TextUtils.isEmpty(smsModel.getAddress())) {
                        // Throws NumberFormatException if the type is null or not numeric, which
                        // ends the whole restore.
                        if (Integer.parseInt(smsModel.getType()) == Telephony.Sms.MESSAGE_TYPE_DRAFT) {
                            threadId = getThreadId();
                        }
                    }
                    ContentValues smsValues = new ContentValues();

                    if (smsModel.getAddress() != null) {
                        smsValues.put(Telephony.Sms.ADDRESS, smsModel.getAddress());
                    }

                    if (smsModel.getDate() != null) {
                        smsValues.put(Telephony.Sms.DATE, smsModel.getDate());
                        // Sequence time mirrors the message date so restored messages sort by
                        // original time; without a date the current time is used.
                        smsValues.put(SEQUENCE_TIME, smsModel.getDate());
                    } else {
                        smsValues.put(SEQUENCE_TIME, System.currentTimeMillis());
                    }

                    if (smsModel.getProtocol() != null) {
                        smsValues.put(Telephony.Sms.PROTOCOL, smsModel.getProtocol());
                    }

                    if (smsModel.getRead() != null) {
                        smsValues.put(Telephony.Sms.READ, smsModel.getRead());
                    }

                    if (smsModel.getStatus() != null) {
                        smsValues.put(Telephony.Sms.STATUS, smsModel.getStatus());
                    }

                    if (smsModel.getType() != null) {
                        smsValues.put(Telephony.Sms.TYPE, smsModel.getType());
                    }

                    if (smsModel.getPathPresent() != null) {
                        smsValues.put(Telephony.Sms.REPLY_PATH_PRESENT, smsModel.getPathPresent());
                    }

                    if (smsModel.getBody() != null) {
                        smsValues.put(Telephony.Sms.BODY, smsModel.getBody());
                    }

                    if (smsModel.getServiceCenter() != null) {
                        smsValues.put(Telephony.Sms.SERVICE_CENTER, smsModel.getServiceCenter());
                    }

                    if (smsModel.getLocked() != null) {
                        smsValues.put(Telephony.Sms.LOCKED, smsModel.getLocked());
                    }

                    if (smsModel.getSeen() != null) {
                        smsValues.put(Telephony.Sms.SEEN, smsModel.getSeen());
                    }

                    // Both 0 (no draft thread requested) and -1 (thread creation failed) leave the
                    // thread id unset.
                    if (!(threadId == 0 || threadId == -1)) {
                        smsValues.put(Telephony.Sms.THREAD_ID, threadId);
                    }

                    allSmsValues.add(smsValues);

                    // Rows are sent in batches of 20 to limit the size of each provider call; the
                    // tail is flushed after the loop.
                    if (allSmsValues.size() >= 20) {
                        mContext.getContentResolver().bulkInsert(smsBackupRestoreUri,
                                allSmsValues.toArray(new ContentValues[1]));
                        allSmsValues.clear();
                    }
                }
            }
            // insert remaining SMS messages from allSmsValues if any
            if (!allSmsValues.isEmpty()) {
                mContext.getContentResolver().bulkInsert(smsBackupRestoreUri,
                        allSmsValues.toArray(new ContentValues[1]));
                allSmsValues.clear();
            }
        }
    }

    /**
     * This method is used to create a seperate SMS thread for DRAFT(unsent) SMS that do not have
     * any address, using SemcThreads.
     * 
     * @return thread id
     */
    private long getThreadId() {
        Uri uri = mContext.getContentResolver().insert(TelephonyExtra.SemcThreads.CONTENT_URI,
                new ContentValues());
        // The new id is trusted only when the returned Uri lies under the standard threads Uri;
        // otherwise -1.
        return (uri.toString().startsWith(Telephony.Threads.CONTENT_URI.toString())) ? ContentUris
                .parseId(uri) : -1;
    }

    /**
     * Parsing messages list
     */
    private void parseMessagesList(Context context, XMLParser messagesParser, String tempFile) {
        File messagesDataFile = new File(context.getFilesDir(), tempFile);
        FileInputStream messagesInputStream = null;
        try {
            messagesInputStream = new FileInputStream(messagesDataFile);
            // An empty file is not parsed, but it is still deleted below.
            if (messagesInputStream.available() > 0) {
                InputSource mSource = new InputSource(messagesInputStream);
                SAXParserFactory mFactory = SAXParserFactory.newInstance();
                mFactory.setNamespaceAware(true);
                SAXParser mParser = mFactory.newSAXParser();
                XMLReader mReader = mParser.getXMLReader();
                // Never resolve external entities from the restored data
                mReader.setEntityResolver(new EntityResolver() {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) {
                        // Every external entity resolves to empty input, so parsing never fetches
                        // outside content from restored data.
                        return new InputSource(new StringReader(""));
                    }
                });
                mReader.setContentHandler(messagesParser);
                mReader.parse(mSource);
            }
            // The temp file is deleted after a successful read; a failed delete is reported
            // through the IOException path. On parse errors it is left in place.
            if (!messagesDataFile.delete()) {
                throw new IOException();
            }
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "Configuration Exception while parsing " + e.toString());
        } catch (SAXException e) {
            Log.e(TAG, "SAX Exception while parsing " + e.toString());
        } catch (IOException e) {
            Log.e(TAG, "Exception while reading from temporary file " + e.toString());
        } finally {
            try {
                if (messagesInputStream != null) {
                    messagesInputStream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Exception while closing inputstream " + e.toString());
            }
        }
    }
}
