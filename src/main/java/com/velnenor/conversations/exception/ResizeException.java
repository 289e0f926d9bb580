package com.velnenor.conversations.exception;

/**
 * Exception class for image resize issue.
 * 
 */
public class ResizeException extends Exception {

    private static final long serialVersionUID = 8026330282056014445L;

    /**
     * If no issues happen when resizing the image.
     */
    public static final int RESIZE_ERROR_NONE = 0;
    /**
     * If an unknown error during the resize has happened.
     */
    public static final int RESIZE_ERROR_UNKNOWN = 1;
    /**
     * If we are not able to reach the criteria of size.
     */
    public static final int RESIZE_ERROR_RESIZE_CRITERIA_NOT_MET = 2;
    /**
     * If an out of memory error happen when decoding or resizing the image.
     */
    public static final int RESIZE_ERROR_OUT_OF_MEMORY_ERROR = 3;

    /**
     * RESIZE_ERROR_NONE here is replaced right away by the constructor, so it only matters if a
     * constructor that skips the assignment is added.
     */
    private int mErrorCode = RESIZE_ERROR_NONE;

    /**
     * Creates an Exception with the corresponding error code.
     * @param code the error code.
     */
    public ResizeException(int code) {
        // The code is not checked against the constants above, so any int is kept as given, and no
        // message is set.
        mErrorCode = code;
    }

    /**
     * Returns the type of error that has occured.
     * 
     * @return the type of error.
     */
    public int getResizeError() {
        return mErrorCode;
    }

}
