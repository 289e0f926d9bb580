package com.velnenor.conversations.util.videotranscoder;

import android.net.Uri;

/**
 * Follows the resizing of videos.
 */
public interface VideoResizeProgressListener {

    /**
     * A video starts to be resized.
     *
     * @param source the video
     * @param duration its length in milliseconds
     */
    void onStartVideoResize(Uri source, long duration);

    /**
     * How far the current video is resized, in milliseconds of video.
     */
    void onVideoResizeElapsedTime(long elapsedTime);

    /**
     * A video is ready to be sent: the resized copy, or the video itself when it needed no
     * resizing.
     */
    void onVideoResizeCompleted(Uri destination);

    /**
     * Resizing failed; the original video is used instead.
     *
     * @param fileName the name of the video
     */
    void onVideoResizeFailed(String fileName);
}
