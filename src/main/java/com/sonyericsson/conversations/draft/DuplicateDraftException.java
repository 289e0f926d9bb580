package com.sonyericsson.conversations.draft;

/**
 * The DuplicateDraftException can be thrown when saving a draft to indicate that the draft is a
 * duplicate.
 */
public class DuplicateDraftException extends Exception {
    /**
     * Fixed serial version for Serializable, inherited from Exception.
     */
    private static final long serialVersionUID = 1L;

    /**
     * DuplicateDraftException constructor
     *
     * @param msg the detail message
     */
    public DuplicateDraftException(String msg) {
        super(msg);
    }
}
