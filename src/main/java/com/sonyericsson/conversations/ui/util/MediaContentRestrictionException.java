package com.sonyericsson.conversations.ui.util;

import com.sonyericsson.conversations.restrictions.RestrictionsChecker;

/**
 * Thrown upon insertion of restricted image.
 */
public class MediaContentRestrictionException extends Exception {

    /*
     * Generated serialVersionUID
     */
    private static final long serialVersionUID = 322348930345304345L;

    /**
     * Status that caused the rejection; read back by the catcher to choose how to report it.
     */
    private final RestrictionsChecker.ContentStatus mContentStatus;

    public MediaContentRestrictionException(RestrictionsChecker.ContentStatus contentStatus) {
        mContentStatus = contentStatus;
    }

    /**
     * Returns the content status for this exception.
     *
     * @return the content status.
     */
    public RestrictionsChecker.ContentStatus getContentStatus() {
        return mContentStatus;
    }
}
