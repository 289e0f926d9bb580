package com.velnenor.jms.exception;

import com.garvivan.services.rcs.RcsServiceNotAvailableException;

/**
 * Is thrown when the IM service is not available to the stack.
 */
public class ImServiceNotAvailableException extends ImServiceException {
    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /**
     * Instantiates a new ImServiceNotAvailableException.
     */
    public ImServiceNotAvailableException(String message) {
        // Used when the outage is detected without an RCS exception to carry along.
        super(message);
    }

    /**
     * Instantiates a new ImServiceNotAvailableException.
     */
    public ImServiceNotAvailableException(RcsServiceNotAvailableException e) {
        // Accepts only the matching RCS exception, so the stack's error maps one to one.
        super(e);
    }

    /**
     * Instantiates a new ImServiceNotAvailableException.
     */
    public ImServiceNotAvailableException(String message, RcsServiceNotAvailableException e) {
        // Keeps both a local message and the RCS exception as the cause.
        super(message, e);
    }
}
