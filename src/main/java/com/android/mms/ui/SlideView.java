/*
 * Displays one slide as a vertical stack of an image, a video and a scrolling text, and plays
 * audio through a MediaPlayer created on each setAudio call. The SlideViewInterface callbacks set
 * content, switch visibility and drive playback. Hidden views are GONE, so the visible ones share
 * the height. reset, which the constructor also runs, releases the audio, stops the video and
 * hides all three views. Each piece must therefore be shown again after it is set.
 */
package com.android.mms.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.Map;

/**
 * Shows one slide of a slideshow: an image or a video above a scrolling text, and plays its
 * audio.
 */
public class SlideView extends LinearLayout implements SlideViewInterface {
    private final ImageView mImageView;
    private final VideoView mVideoView;
    private final ScrollView mTextScroller;
    private final TextView mTextView;
    private MediaPlayer mAudioPlayer;

    public SlideView(Context context) {
        this(context, null);
    }

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A height of 0 with weight 1 makes the visible children split the height evenly.
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        mVideoView = new VideoView(context);
        addView(mVideoView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        mTextScroller = new ScrollView(context);
        mTextView = new TextView(context);
        mTextScroller.addView(mTextView);
        addView(mTextScroller, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        reset();
    }

    @Override
    public void setImage(String name, Uri uri, Bitmap bitmap) {
        mImageView.setImageBitmap(bitmap);
    }

    @Override
    public void setImageRegionFit(String fit) {
        // Maps SMIL fit values to scale types. "fill" stretches, "slice" crops to cover, and
        // "hidden" or "scroll" keep the image at its own size, centred. Any other value, including
        // null, fits the image inside.
        if ("fill".equals(fit)) {
            mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        } else if ("slice".equals(fit)) {
            mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else if ("hidden".equals(fit) || "scroll".equals(fit)) {
            mImageView.setScaleType(ImageView.ScaleType.CENTER);
        } else {
            mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }

    @Override
    public void setImageVisibility(boolean visible) {
        mImageView.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void startImageAnimation() {
        Drawable drawable = mImageView.getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }

    @Override
    public void stopImageAnimation() {
        Drawable drawable = mImageView.getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).stop();
        }
    }

    @Override
    public void pauseImageAnimation() {
        // Animatable has no pause, so pausing stops the animation.
        stopImageAnimation();
    }

    @Override
    public void setText(String name, String text) {
        mTextView.setText(text);
        // Scrolls back to the top, so new text does not open at the previous scroll position.
        mTextScroller.scrollTo(0, 0);
    }

    @Override
    public void setTextVisibility(boolean visible) {
        mTextScroller.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void setVideo(String name, Uri uri) {
        mVideoView.setVideoURI(uri);
    }

    @Override
    public void setVideoVisibility(boolean visible) {
        mVideoView.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void startVideo() {
        mVideoView.start();
    }

    @Override
    public void stopVideo() {
        mVideoView.stopPlayback();
    }

    @Override
    public void pauseVideo() {
        mVideoView.pause();
    }

    @Override
    public void seekVideo(int seekTo) {
        mVideoView.seekTo(seekTo);
    }

    @Override
    public void setAudio(Uri audio, String name, Map<String, ?> extras) {
        // Any earlier player is released first, so at most one player is held.
        stopAudio();
        // create returns null for audio that cannot be played; the slide then stays silent.
        mAudioPlayer = MediaPlayer.create(getContext(), audio);
    }

    @Override
    public void startAudio() {
        // Start, pause and seek do nothing while no player is held, as after stopAudio or when
        // create returned null.
        if (mAudioPlayer != null) {
            mAudioPlayer.start();
        }
    }

    @Override
    public void stopAudio() {
        if (mAudioPlayer != null) {
            // Stopping releases the player, so setAudio must run again before the audio can start.
            mAudioPlayer.release();
            mAudioPlayer = null;
        }
    }

    @Override
    public void pauseAudio() {
        if (mAudioPlayer != null) {
            mAudioPlayer.pause();
        }
    }

    @Override
    public void seekAudio(int seekTo) {
        if (mAudioPlayer != null) {
            mAudioPlayer.seekTo(seekTo);
        }
    }

    @Override
    public void reset() {
        stopAudio();
        stopVideo();
        // Clearing the drawable also drops any animation the image held.
        mImageView.setImageDrawable(null);
        mTextView.setText(null);
        setImageVisibility(false);
        setVideoVisibility(false);
        setTextVisibility(false);
    }

    @Override
    public void setVisibility(boolean visible) {
        // Passes an int, so this calls View's setVisibility rather than itself.
        setVisibility(visible ? VISIBLE : GONE);
    }
}
