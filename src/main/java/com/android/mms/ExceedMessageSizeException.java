package com.android.mms;

/**
 * Thrown when content added to a slideshow would take the message over its size limit.
 */
public class ExceedMessageSizeException extends ContentRestrictionException {
    /**
     * Kept fixed so serialized instances stay readable while the class is unchanged.
     */
    private static final long serialVersionUID = 6647713416796190850L;

    public ExceedMessageSizeException(String message) {
        super(message);
    }
}
