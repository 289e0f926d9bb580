package com.sonyericsson.conversations.backup;

import android.text.TextUtils;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser used to restore SMS messages from an XML backup.
 * The backup is expected to have the following layout.
 * <SMSMessages>
 *  <Sms>
 *   <Address></Address>
 *   <Date></Date>
 *   <Protocol></Protocol>
 *   <Read></Read>
 *   <Status></Status>
 *   <Type></Type>
 *   <ReplyPathPresent></ReplyPathPresent>
 *   <Body></Body>
 *   <ServiceCenter></ServiceCenter>
 *   <Locked></Locked>
 *   <Seen></Seen>
 *  </Sms>
 * </SMSMessages>
 * Class handles SAX events generated while parsing the backup.
 * startElement method starts caching SMS messages model for the following filed
 * mAddressFlag - Caches sms address field
 * mDateFlag - Caches time stamp
 * mProtocolFlag - Caches protocol identifier
 * mReadFlag - Caches read status
 * mStatusFlag - Caches sent message status
 * mTypeFlag - Caches message type
 * mReplyPathFlag - Caches reply path present information
 * mServiceCenterFlag - Caches service center information.
 * mLockedFlag - Caches lock status of message
 * mSeenFlag - Caches seen status for new messages
 * mBodyFlag - Caches body
 * endElement it syncs the cached values of the tags to appropriate fields of SMS messages model.
 * Every <Sms> tag leads to creation of new model of SMS message, appropriate fields are filled with
 * values later.
 * "getSmsMessagesList" method returns the list of SMS messages to be written to DB.
 * Parsed messages are written to the database whenever more than 40 messages are cached or
 * free heap runs low, checked after every parsed message.
 *****************************************************************************************************************/
public class XMLParser extends DefaultHandler {

    /**
     * The element flags are raised in startElement and cleared in endElement, so an end tag is
     * only applied when its own start tag was seen first.
     */
    private boolean mBodyFlag;

    private boolean mDateFlag;

    public boolean mAddressFlag;

    private boolean mTypeFlag;

    private boolean mProtocolFlag;

    private boolean mStatusFlag;

    private boolean mReplyPathFlag;

    private boolean mReadFlag;

    /**
     * True between <Sms> and </Sms>; characters() ignores text outside a message.
     */
    private boolean mSmsFlag;

    private boolean mServiceCenterFlag;

    private boolean mLockedFlag;

    private boolean mSeenFlag;

    /**
     * Holds the text of the field element currently open; a fresh buffer is made at each field
     * start tag and dropped at its end tag.
     */
    private StringBuffer mMessagesBuffer;

    private SmsModel mSmsDatabase;

    /**
     * Stays null unless the parser was built with message type 0, so endElement of <Sms> throws
     * for any other type.
     */
    private ArrayList<SmsModel> mSmsMessagesList = null;

    private Runtime mRuntime = null;

    private DatabaseWriter mDatabaseWriter = null;

    /**
     * Only message type 0 gets a list; any other type leaves the list null.
     */
    public XMLParser(int messageType, DatabaseWriter databaseWriter) {

        // Only SMS (type 0) messages are cached
        if (messageType == 0) {
            mSmsMessagesList = new ArrayList<SmsModel>();
        }
        mRuntime = Runtime.getRuntime();
        mDatabaseWriter = databaseWriter;
    }

    /**
     * getSmsMessagesList
     * @return ArrayList.
     * Returns the list of cached SMS messages model to be written to memory.
     */
    public ArrayList<SmsModel> getSmsMessagesList() {
        return mSmsMessagesList;
    }

    /**
     * clearSmsMessagesList
     * Clears the cached messages from the list after saving to DB.
     */
    public void clearSmsMessagesList() {
        if (mSmsMessagesList != null) {
            mSmsMessagesList.clear();
        }
    }

    /**
     * Start document events generated from SAX parser.
     * Overriding default method from DefaultHandler
     */
    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    /**
     * endDocument events generated from SAX parser.
     * Overriding default method from DefaultHandler
     */
    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }

    /**
     * startElement events generated from SAX parser.
     * Overriding default method from DefaultHandler
     */
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attrs)
            throws SAXException {

        if (!TextUtils.isEmpty(localName)) {

            // Only this name is trimmed; the field names below must match exactly.
            if (localName.trim().equals("Sms")) {
                mSmsFlag = true;
                // A field tag outside <Sms> still starts a buffer, but its end tag then hits a
                // null model.
                mSmsDatabase = new SmsModel();
            } else if (localName.equals("Address")) {
                mAddressFlag = true;
                mMessagesBuffer = new StringBuffer();
            } else if (localName.equals("Date")) {
                mDateFlag = true;
                mMessagesBuffer = new StringBuffer();
            } else if (localName.equals("Protocol")) {
                mProtocolFlag = true;
                mMessagesBuffer = new StringBuffer();
            } else if (localName.equals("Read")) {
                mReadFlag = true;
                mMessagesBuffer = new StringBuffer();
            } else if (localName.equals("Status")) {
                mStatusFlag = true;
                mMessagesBuffer = new StringBuffer();
            } else if (localName.equals("Type")) {
                mTypeFlag = true;
                mMessagesBuffer = new StringBuffer();
            } else if (localName.equals("ReplyPathPresent")) {
                mReplyPathFlag = true;
                mMessagesBuffer = new StringBuffer();
            } else if (localName.equals("Body")) {
                mBodyFlag = true;
                mMessagesBuffer = new StringBuffer();
            } else if (localName.equals("ServiceCenter")) {
                mServiceCenterFlag = true;
                mMessagesBuffer = new StringBuffer();
            } else if (localName.equals("Locked")) {
                mLockedFlag = true;
                mMessagesBuffer = new StringBuffer();
            } else if (localName.equals("Seen")) {
                mSeenFlag = true;
                mMessagesBuffer = new StringBuffer();
            }
        }
    }

    /**
     * endElement events generated from SAX parser.
     * Overriding default method from DefaultHandler
     */
    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {

        if (!TextUtils.isEmpty(localName)) {

            if (localName.equals("Sms")) {
                mSmsFlag = false;
                // Every closed <Sms> is kept, even one with no fields, so the list may hold models
                // whose fields were never set.
                mSmsMessagesList.add(mSmsDatabase);
                mSmsDatabase = null;
                // Runs after every message, so at most 41 messages are held before a write, e.g.
                // the 41st message triggers the save.
                checkSmsMessagesMemoryAffection();
            } else if (mAddressFlag && (localName.equals("Address"))) {
                mAddressFlag = false;
                mSmsDatabase.setAddress(mMessagesBuffer.toString());
                mMessagesBuffer = null;
            } else if (mDateFlag && (localName.equals("Date"))) {
                mDateFlag = false;
                mSmsDatabase.setDate(mMessagesBuffer.toString());
                mMessagesBuffer = null;
            } else if (mProtocolFlag && (localName.equals("Protocol"))) {
                mProtocolFlag = false;
                mSmsDatabase.setProtocol(mMessagesBuffer.toString());
                mMessagesBuffer = null;
            } else if (mReadFlag && (localName.equals("Read"))) {
                mReadFlag = false;
                mSmsDatabase.setRead(mMessagesBuffer.toString());
                mMessagesBuffer = null;
            } else if (mStatusFlag && (localName.equals("Status"))) {
                mStatusFlag = false;
                mSmsDatabase.setStatus(mMessagesBuffer.toString());
                mMessagesBuffer = null;
            } else if (mTypeFlag && (localName.equals("Type"))) {
                mTypeFlag = false;
                mSmsDatabase.setType(mMessagesBuffer.toString());
                mMessagesBuffer = null;
            } else if (mReplyPathFlag && (localName.equals("ReplyPathPresent"))) {
                mReplyPathFlag = false;
                mSmsDatabase.setPathPresent(mMessagesBuffer.toString());
                mMessagesBuffer = null;
            } else if (mBodyFlag && (localName.equals("Body"))) {
                mBodyFlag = false;
                mSmsDatabase.setBody(mMessagesBuffer.toString());
                mMessagesBuffer = null;
            } else if (mServiceCenterFlag && (localName.equals("ServiceCenter"))) {
                mServiceCenterFlag = false;
                mSmsDatabase.setServiceCenter(mMessagesBuffer.toString());
                mMessagesBuffer = null;
            } else if (mLockedFlag && (localName.equals("Locked"))) {
                mLockedFlag = false;
                mSmsDatabase.setLocked(mMessagesBuffer.toString());
                mMessagesBuffer = null;
            } else if (mSeenFlag && (localName.equals("Seen"))) {
                mSeenFlag = false;
                mSmsDatabase.setSeen(mMessagesBuffer.toString());
                mMessagesBuffer = null;
            }
        }
    }

    /**
     * characters
     * Caches the buffered data for the tags
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {

        // SAX may split one element's text over several calls, so pieces are appended rather than
        // assigned.
        if (mSmsFlag && mMessagesBuffer != null) {
            String str = new String(ch, start, length);
            if (!TextUtils.isEmpty(str)) {
                mMessagesBuffer.append(str);
            }
        }
    }

    /**
     * Checked after each parsed message. The cached messages are written to the database, which
     * also releases the heap they occupy, when free heap drops below 1 MB or more than 40 messages
     * are cached.
     * @throws SAXException if writing is needed but no database writer is available
     */
    private void checkSmsMessagesMemoryAffection() throws SAXException {

        int messagesSize = mSmsMessagesList.size();
        // Free heap below 1048576 bytes (1 MB) or more than 40 cached messages forces a write.
        if ((mRuntime.freeMemory() < 1048576L)
                || ((messagesSize) > 40)) {
            if (mDatabaseWriter != null) {
                mDatabaseWriter.saveSmsMessagesToDatabase(mSmsMessagesList);
                // The list is cleared only after a successful save, so a failing write leaves the
                // messages cached.
                mSmsMessagesList.clear();
            } else {
                // Throwing stops the SAX parse, so restoring ends at this message.
                throw new SAXException("No Free memory available. Unable to restore messages");
            }
        }
    }
}
