package com.velnenor.conversations.exception;

/**
 * To be thrown when phonenumber do not exist or if you are not allowed to retrieve it
 */
public class NotAPhoneNumberException extends Exception {
    /**
     * A fixed serial version keeps serialized instances compatible while the fields of the class
     * stay the same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs an exception object with no details.
     */
    public NotAPhoneNumberException() {
    }

    /**
     * Constructs an exception object with details.
     */
    public NotAPhoneNumberException(String detailMessage) {
        // The four constructors match the Exception constructors one to one, so the message and
        // cause behave as they do in Exception.
        super(detailMessage);
    }

    /**
     * Constructs an exception object with detail message and a cause.
     */
    public NotAPhoneNumberException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * Constructs an exception object with the cause throwable.
     */
    public NotAPhoneNumberException(Throwable throwable) {
        super(throwable);
    }

}
