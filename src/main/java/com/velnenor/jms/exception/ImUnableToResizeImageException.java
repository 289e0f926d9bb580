package com.velnenor.jms.exception;

/**
 * Is thrown when we are not able to resize an image.
 */
public class ImUnableToResizeImageException extends ImServiceException {
    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /**
     * Instantiates a new ImUnableToResizeImageException.
     */
    public ImUnableToResizeImageException(String message) {
        // The message is kept as the detail message; no cause is recorded.
        super(message);
    }

    /**
     * Instantiates a new ImUnableToResizeImageException.
     */
    public ImUnableToResizeImageException(Exception e) {
        // The wrapped exception becomes the cause of this one.
        super(e);
    }

    /**
     * Instantiates a new ImUnableToResizeImageException.
     */
    public ImUnableToResizeImageException(String message, Exception e) {
        // Keeps both a local message and the underlying failure as the cause.
        super(message, e);
    }
}
