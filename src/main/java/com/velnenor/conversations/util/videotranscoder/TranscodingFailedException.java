package com.velnenor.conversations.util.videotranscoder;

/**
 * The video could not be read or decoded.
 */
public class TranscodingFailedException extends Exception {

    /**
     * The message says why the video could not be used; it has no cause.
     */
    public TranscodingFailedException(String message) {
        super(message);
    }

    /**
     * The cause is kept so that its stack trace prints after this one.
     */
    public TranscodingFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
