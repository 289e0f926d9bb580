package com.android.mms;

/**
 * Thrown when media of a content type that the message cannot carry is added.
 */
public class UnsupportContentTypeException extends ContentRestrictionException {
    /**
     * Kept fixed so serialized instances stay readable while the class is unchanged.
     */
    private static final long serialVersionUID = 2684128059358484321L;

    public UnsupportContentTypeException(String message) {
        super(message);
    }
}
