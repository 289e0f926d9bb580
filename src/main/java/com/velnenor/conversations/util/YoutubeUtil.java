package com.velnenor.conversations.util;

/**
 * Utility class for data from youtube.
 */
public final class YoutubeUtil {

    /**
     * Returns the id of the youtube video.
     *
     * @param youtubeShortURL The URL prefix preceding the video id
     * @param pageUrl The youtube URL to parse
     * @return String The youtube video id
     */
    public static String getVideoIdFromPath(String youtubeShortURL, String pageUrl) {
        // Assumes pageUrl starts with youtubeShortURL; only the prefix length is used, so its
        // characters are never compared. A shorter pageUrl makes substring throw.
        return pageUrl.substring(youtubeShortURL.length());
    }
}
