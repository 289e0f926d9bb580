package com.android.mms;

/**
 * This class is thrown when validation against a content restriction fails.
 */
public class ContentRestrictionException extends RuntimeException {
    /**
     * A fixed id keeps the serialized form stable across builds of this class.
     */
    private static final long serialVersionUID = 516136015813043499L;

    /**
     * Only the message constructor is public; the others are package-private.
     */
    ContentRestrictionException() {
    }

    public ContentRestrictionException(String message) {
        super(message);
    }

    ContentRestrictionException(Exception exception) {
        super(exception);
    }
}
