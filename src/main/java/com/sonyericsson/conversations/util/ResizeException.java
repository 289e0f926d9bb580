package com.sonyericsson.conversations.util;

import com.google.android.mms.MmsException;

/**
 * The ResizeException can occur during image resize.
 *
 */
public class ResizeException extends MmsException {

    private static final long serialVersionUID = 8026330282056014445L;

    /**
     * Zero matches RESIZE_ERROR_NONE.
     */
    private int mErrorCode = 0;

    /**
     * Mark that the resize failure cause is unknown.
     */
    public static final int RESIZE_ERROR_UNKNOWN = 1;

    /**
     * Mark that the resize failed but the failure cause is that the wanted resolution was
     * not possible to achieve.
     */
    public static final int RESIZE_ERROR_RESIZE_CRITERIA_NOT_MET = 2;

    /**
     * Mark that the resize failure cause is running out of memory.
     */
    public static final int RESIZE_ERROR_OUT_OF_MEMORY_ERROR = 3;

    /**
     * Mark that no resize exception occurred. The resize should not throw an exception.
     */
    public static final int RESIZE_ERROR_NONE = 0;

    /**
     * Creates an exception for resize failure.
     *
     * @param error the error code (one of the RESIZE_ERROR_XXX definitions)
     */
    public ResizeException(int error) {
        // No message or cause is given; callers read only the code.
        super();
        mErrorCode = error;
    }

    /**
     * Returns the error code.
     *
     * @return error the error code (one of the RESIZE_ERROR_XXX definitions)
     */
    public int getResizeError() {
        // Returns one of the RESIZE_ERROR codes. resizeImageWithMemoryChecking retries only on
        // RESIZE_ERROR_OUT_OF_MEMORY_ERROR.
        return mErrorCode;
    }
}
