/*
 * Turns the start, end and other action events that each media item of a slideshow reports into
 * calls on a SlideViewInterface. The constructor clears the view and subscribes to every media
 * item of every slide, and from then on onMediaAction alone drives the view. Text and image items
 * are set and shown on start and hidden on end. Video and audio items are loaded, started, paused
 * or stopped, and the item last loaded is remembered so that a restart after a pause does not load
 * it again.
 */
package com.android.mms.ui;

import android.content.Context;

import com.android.mms.dom.smil.SmilPlayer;
import com.android.mms.model.ImageModel;
import com.android.mms.model.MediaModel;
import com.android.mms.model.SlideModel;
import com.android.mms.model.SlideshowModel;
import com.android.mms.model.TextModel;

/**
 * Shows the media of a slideshow on a slide view as the SMIL player starts, pauses and ends them.
 */
public class SlideshowPresenter implements MediaModel.MediaActionListener {
    private final SlideViewInterface mView;
    /**
     * The video and audio item whose source the view currently holds, or null once that item has
     * ended; onMediaAction compares against them by identity.
     */
    private MediaModel mPlayingVideo;
    private MediaModel mPlayingAudio;

    public SlideshowPresenter(Context context, SlideViewInterface view, SlideshowModel model) {
        mView = view;
        mView.reset();
        for (SlideModel slide : model) {
            for (MediaModel media : slide) {
                media.addActionListener(this);
            }
        }
    }

    @Override
    public void onMediaAction(MediaModel media, String action) {
        boolean start = SmilPlayer.MEDIA_START_EVENT.equals(action);
        boolean end = SmilPlayer.MEDIA_END_EVENT.equals(action);
        // For text and images, any action other than start or end, such as a pause, changes
        // nothing on the view.
        if (media.isText()) {
            if (start) {
                mView.setText(media.getSrc(), ((TextModel) media).getText());
            }
            if (start || end) {
                mView.setTextVisibility(start);
            }
        } else if (media.isImage()) {
            if (start) {
                mView.setImage(media.getSrc(), media.getUri(), ((ImageModel) media).getBitmap());
            }
            if (start || end) {
                mView.setImageVisibility(start);
            }
        } else if (media.isVideo()) {
            if (start) {
                // A start that follows a pause of the same item only resumes playback; the source
                // is set again only when a different item starts.
                if (mPlayingVideo != media) {
                    mView.setVideo(media.getSrc(), media.getUri());
                    mPlayingVideo = media;
                }
                mView.setVideoVisibility(true);
                mView.startVideo();
            } else if (end) {
                mView.stopVideo();
                mView.setVideoVisibility(false);
                mPlayingVideo = null;
            } else {
                // Every action that is neither start nor end is treated as a pause.
                mView.pauseVideo();
            }
        } else if (media.isAudio()) {
            if (start) {
                if (mPlayingAudio != media) {
                    mView.setAudio(media.getUri(), media.getSrc(), null);
                    mPlayingAudio = media;
                }
                mView.startAudio();
            } else if (end) {
                mView.stopAudio();
                mPlayingAudio = null;
            } else {
                mView.pauseAudio();
            }
        }
    }
}
