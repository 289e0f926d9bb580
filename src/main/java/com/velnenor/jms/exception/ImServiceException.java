package com.velnenor.jms.exception;

/**
 * Generic exception for Im Services (both the application layer and library layer)
 */
public class ImServiceException extends Exception {

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /**
     * Instantiates a new ImServiceException
     */
    protected ImServiceException(String message) {
        // Protected, so only subclasses can be thrown; callers catch this type to handle every IM
        // failure.
        super(message);
    }

    /**
     * Instantiates a new ImServiceException
     */
    protected ImServiceException(Exception e) {
        // Passing an exception sets both the cause and a detail message taken from it.
        super(e);
    }

    /**
     * Instantiates a new ImServiceException
     */
    protected ImServiceException(String message, Exception e) {
        // Keeps both a local message and the underlying failure as the cause.
        super(message, e);
    }
}
