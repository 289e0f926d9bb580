package com.velnenor.jms.exception;

/**
 * Thrown when an invited contact does not support RCS IM.
 */
public class ImContactNotRcsCapableException extends ImServiceException {
    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /**
     * Instantiates a new ImContactNotRcsCapableException.
     */
    public ImContactNotRcsCapableException(String message) {
        // The message is kept as the detail message; no cause is recorded.
        super(message);
    }

    /**
     * Instantiates a new ImContactNotRcsCapableException.
     */
    public ImContactNotRcsCapableException(Exception e) {
        // The wrapped exception becomes the cause, and its toString becomes the detail message.
        super(e);
    }

    /**
     * Instantiates a new ImContactNotRcsCapableException.
     */
    public ImContactNotRcsCapableException(String message, Exception e) {
        super(message, e);
    }
}
