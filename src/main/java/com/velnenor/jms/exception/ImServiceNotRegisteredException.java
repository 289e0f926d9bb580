package com.velnenor.jms.exception;

import com.garvivan.services.rcs.RcsServiceNotRegisteredException;

/**
 * Is thrown when the RCS client isn't RegisteredState.
 */
public class ImServiceNotRegisteredException extends ImServiceException {
    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /**
     * Instantiates a new ImServiceNotRegisteredException.
     */
    public ImServiceNotRegisteredException(String message) {
        // Used when the state is detected without an RCS exception to carry along.
        super(message);
    }

    /**
     * Instantiates a new ImServiceNotRegisteredException.
     */
    public ImServiceNotRegisteredException(RcsServiceNotRegisteredException e) {
        // Accepts only the matching RCS exception, so the stack's error maps one to one.
        super(e);
    }

    /**
     * Instantiates a new ImServiceNotRegisteredException.
     */
    public ImServiceNotRegisteredException(String message, RcsServiceNotRegisteredException e) {
        // Keeps both a local message and the RCS exception as the cause.
        super(message, e);
    }
}
