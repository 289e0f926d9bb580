package com.velnenor.conversations.exception;

/**
 * Exception thrown when a contact photo cannot be retrieved.
 */
public class UnableToGetContactPhotoException extends Exception {
    /**
     * A fixed serial version keeps serialized instances compatible across builds that keep the
     * same fields.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs an exception object with details.
     * 
     * @param message detailed reason for the exception
     */
    public UnableToGetContactPhotoException(String message) {
        super(message);
    }

    /**
     * Constructs an exception object with details.
     * 
     * @param e original exception, if has one
     */
    public UnableToGetContactPhotoException(Exception e) {
        // Passing only a cause makes the message the cause's toString, or null when the cause is
        // null.
        super(e);
    }

    /**
     * Constructs an exception object with details.
     * 
     * @param message detailed reason for the exception
     * @param e original exception, if has one
     */
    public UnableToGetContactPhotoException(String message, Exception e) {
        super(message, e);
    }
}
