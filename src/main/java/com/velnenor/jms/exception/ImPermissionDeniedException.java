package com.velnenor.jms.exception;

import com.garvivan.services.rcs.RcsServiceException;

/**
 * Is thrown when the user action is never granted access for the instantMessaging permission.
 */
public class ImPermissionDeniedException extends ImServiceException {
    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /**
     * Instantiates a new ImPermissionDeniedException.
     */
    public ImPermissionDeniedException(String message) {
        // Used when the denial is detected without an RCS exception to carry along.
        super(message);
    }

    /**
     * Instantiates a new ImPermissionDeniedException.
     */
    public ImPermissionDeniedException(RcsServiceException e) {
        // The RCS exception becomes the cause of this one.
        super(e);
    }

    /**
     * Instantiates a new ImPermissionDeniedException.
     */
    public ImPermissionDeniedException(String message, RcsServiceException e) {
        // Keeps both a local message and the RCS exception as the cause.
        super(message, e);
    }
}
