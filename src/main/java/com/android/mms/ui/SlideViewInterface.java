package com.android.mms.ui;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.Map;

/**
 * A view that shows the media of one slide at a time: text, an image or a video, and audio.
 */
public interface SlideViewInterface {
    /**
     * Called by SlideshowPresenter only when an image starts; whether it shows is set separately
     * through setImageVisibility.
     */
    void setImage(String name, Uri uri, Bitmap bitmap);

    /**
     * @param fit the SMIL "fit" of the image region: fill, meet, slice, scroll or hidden
     */
    void setImageRegionFit(String fit);

    void setImageVisibility(boolean visible);

    void startImageAnimation();

    void stopImageAnimation();

    void pauseImageAnimation();

    void setText(String name, String text);

    void setTextVisibility(boolean visible);

    void setVideo(String name, Uri uri);

    void setVideoVisibility(boolean visible);

    void startVideo();

    void stopVideo();

    void pauseVideo();

    void seekVideo(int seekTo);

    /**
     * The uri comes before the name here, unlike setImage and setVideo. SlideshowPresenter passes
     * null extras.
     */
    void setAudio(Uri audio, String name, Map<String, ?> extras);

    void startAudio();

    void stopAudio();

    void pauseAudio();

    void seekAudio(int seekTo);

    /**
     * Stops all media and hides all views.
     */
    void reset();

    void setVisibility(boolean visible);
}
