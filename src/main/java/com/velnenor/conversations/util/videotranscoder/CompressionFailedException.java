package com.velnenor.conversations.util.videotranscoder;

/**
 * The resized video could not be encoded or written.
 */
public class CompressionFailedException extends Exception {

    /**
     * Keeps the codec's or the muxer's exception as the cause.
     */
    public CompressionFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
