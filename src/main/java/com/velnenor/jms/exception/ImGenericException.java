package com.velnenor.jms.exception;

import com.garvivan.services.rcs.RcsServiceException;

/**
 * Generic exception for Im Service. Thrown in case the RCS stack throws unexpected errors.
 */
public class ImGenericException extends ImServiceException {
    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /**
     * Instantiates a new ImGenericException.
     */
    public ImGenericException(String message) {
        // Used when the failure has no RCS exception to carry along.
        super(message);
    }

    /**
     * Instantiates a new ImGenericException.
     */
    public ImGenericException(RcsServiceException e) {
        // Only RCS service exceptions can be wrapped here, so the cause keeps the stack's own
        // type.
        super(e);
    }

    /**
     * Instantiates a new ImGenericException.
     */
    public ImGenericException(String message, RcsServiceException e) {
        // Keeps both a local message and the RCS exception as the cause.
        super(message, e);
    }
}
