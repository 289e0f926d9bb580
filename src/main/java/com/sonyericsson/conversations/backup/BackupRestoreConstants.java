/*
 * Constants shared by SMS backup and restore: XML element names for each SMS field, the XML
 * header, a temp file name, mode flags, size limits and keys for a state file.
 */
package com.sonyericsson.conversations.backup;

final class BackupRestoreConstants {

    public static final String ADDRESS_TAG = "Address";

    public static final String DATE_TAG = "Date";

    public static final String SMS_BODY_TAG = "Body";

    public static final String SMS_LIST_TAG = "SmsList";

    public static final String SMS_LOCKED_TAG = "Locked";

    public static final String SMS_PROTOCOL_TAG = "Protocol";

    public static final String SMS_READ_TAG = "Read";

    public static final String SMS_REPLY_PATH_PRESENT_TAG = "ReplyPathPresent";

    public static final String SMS_SEEN_TAG = "Seen";

    public static final String SMS_SEMC_MESSAGE_PRIORITY_TAG = "SemcMessagePriority";

    public static final String SMS_SERVICE_CENTER_TAG = "ServiceCenter";

    public static final String SMS_STATUS_TAG = "Status";

    public static final String SMS_TAG = "Sms";

    public static final String SMS_TYPE_TAG = "Type";

    public static final String TEMP_FILE_SMS = "TempSmsFile";

    /**
     * Provide the xml version and the encoding for the backup file.
     */
    public static final String XML_DEFINITION = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

    /**
     * FOR_BACKUP and FOR_RESTORE are distinct int flags that select between the two directions.
     */
    public static final int FOR_BACKUP = 0;

    public static final int FOR_RESTORE = 1;

    /**
     * 1 * 1024 * 1024 is 1,048,576 bytes, that is one MiB.
     */
    public static final long MINIMUM_FREE_MEMORY = 1 * 1024 * 1024;

    public static final int BUFF_SIZE = 1024;

    /**
     * Restores are capped at 40 messages per batch.
     */
    public static final int MAXIMUM_SMS_MESSAGES_RESTORE_ATONCE = 40;

    public static final String SMS_STATE_KEY = "Sms_State_Key";

    public static final String SMS_KEY_PRE = "KEY_SMS_";

    /**
     * The delimiter is the single pipe character used when splitting state-file keys.
     */
    public static final String STATE_FILE_KEY_DELIMITER = "|";
}
