package com.velnenor.jms.exception;

/**
 * Thrown when a file can not be properly handled.
 */
public class ImFileException extends ImServiceException {
    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /**
     * Instantiates a new ImFileException.
     */
    public ImFileException(String message) {
        // The message is kept as the detail message; no cause is recorded.
        super(message);
    }

    /**
     * Instantiates a new ImFileException.
     */
    public ImFileException(Exception e) {
        // The wrapped exception becomes the cause of this one.
        super(e);
    }

    /**
     * Instantiates a new ImFileException.
     */
    public ImFileException(String message, Exception e) {
        super(message, e);
    }
}
