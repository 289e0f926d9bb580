package com.velnenor.jms.exception;

/**
 * It is thrown when we fail to access storage.
 */
public class ImPersistentStorageException extends ImServiceException {
    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /**
     * Instantiates a new ImPersistentStorageException.
     */
    public ImPersistentStorageException(String message) {
        // The message is kept as the detail message; no cause is recorded.
        super(message);
    }

    /**
     * Instantiates a new ImPersistentStorageException.
     */
    public ImPersistentStorageException(Exception e) {
        // The wrapped exception becomes the cause, for example a failed file or database access.
        super(e);
    }

    /**
     * Instantiates a new ImPersistentStorageException.
     */
    public ImPersistentStorageException(String message, Exception e) {
        // Keeps both a local message and the underlying failure as the cause.
        super(message, e);
    }
}
