package com.velnenor.jms.exception;

import com.garvivan.services.rcs.RcsMaxAllowedSessionLimitReachedException;

/**
 * Is thrown when we cannot start a chat session due to we've reached the limit of max sessions
 */
public class ImMaxAllowedSessionLimitReachedException extends ImServiceException {
    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /**
     * Instantiates a new ImMaxAllowedSessionLimitReachedException.
     */
    public ImMaxAllowedSessionLimitReachedException(String message) {
        // Used when the limit is detected without an RCS exception to carry along.
        super(message);
    }

    /**
     * Instantiates a new ImMaxAllowedSessionLimitReachedException.
     */
    public ImMaxAllowedSessionLimitReachedException(RcsMaxAllowedSessionLimitReachedException e) {
        // Accepts only the matching RCS exception, so callers map the stack's limit error one to
        // one.
        super(e);
    }

    /**
     * Instantiates a new ImMaxAllowedSessionLimitReachedException.
     */
    public ImMaxAllowedSessionLimitReachedException(String message,
            RcsMaxAllowedSessionLimitReachedException e) {
        // Keeps both a local message and the RCS limit exception as the cause.
        super(message, e);
    }
}
