package com.velnenor.conversations.exception;

/**
 * Exception for parse MMS data.
 */
public class ParseDataException extends Exception {

    /**
     * Constructor specifying the detail message and the cause.
     * @param error the detail message.
     * @param detailMsg the cause.
     */
    public ParseDataException(String error, Exception detailMsg) {
        // The second argument is stored as the cause, not as a message text, so it is reported
        // through getCause.
        super(error, detailMsg);
    }

}
