package com.sonyericsson.conversations.ui.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.sonyericsson.conversations.ui.util.ViewUtils;

/**
 * A custom VideoView implementation used for the inline camera.
 */
public class InlineVideoView extends VideoView {

    public interface VideoViewStatusCallBack {
        public void onProgress(int duration, int progress);

        public void onCompletion();
    }

    Uri mVideoUri;

    private VideoViewStatusCallBack mCallback;

    private final Runnable mProgress = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                if (mCallback != null) {
                    mCallback.onProgress(getDuration(), getCurrentPosition());
                }
                // Progress is reported about every 25 ms while playing; the loop stops once
                // playback stops and restarts with start().
                postDelayed(this, 25);
            }
        }
    };

    public InlineVideoView(Context context) {
        super(context);
        initListeners();
    }

    public InlineVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListeners();
    }

    private void initListeners() {
        MediaPlayer.OnCompletionListener listener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mCallback != null) {
                    mCallback.onCompletion();
                }
            }
        };
        setOnCompletionListener(listener);
    }

    /**
     * Updates the size of the videoView
     *
     * @return true if the size was updated, false if the video proportion is unknown
     */
    boolean updateSize() {
        float videoProportion = getVideoProportion();
        // -1 marks a video whose first frame could not be read.
        if (videoProportion == -1) {
            return false;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int statusBarHeight = 0;
        // The system status bar height is looked up by name; if it is missing it counts as 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        int screenHeight = getResources().getDisplayMetrics().heightPixels - statusBarHeight;
        // Proportion is height over width, the same orientation as the video proportion in
        // portrait.
        float screenProportion = (float)screenHeight / (float)screenWidth;

        ViewGroup.LayoutParams oldParams = getLayoutParams();
        // This is the same object as the old params, so it is changed in place; setLayoutParams is
        // still needed to request a new layout.
        ViewGroup.LayoutParams newParams = oldParams;

        // A video narrower than the screen fills the height; otherwise it fills the width.
        if (videoProportion > screenProportion) {
            // Way too tall video
            newParams.height = screenHeight;
            newParams.width = (int)((float)screenHeight / videoProportion);
        } else {
            newParams.width = screenWidth;
            newParams.height = (int)((float)screenWidth * videoProportion);
        }
        // Basically always a resize.
        setLayoutParams(newParams);
        return true;
    }

    private float getVideoProportion() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            // Throws if no video URI has been set or it cannot be read; both end up in the catch
            // and give -1.
            retriever.setDataSource(mVideoUri.getPath());
            bitmap = retriever.getFrameAtTime();
            int bitmapHeight = bitmap.getHeight();
            int bitmapWidth = bitmap.getWidth();
            float proportion;
            // In portrait the proportion is height over width, matching the screen proportion in
            // updateSize.
            if (ViewUtils.isPortraitMode()) {
                // Need to swap width and height here
                proportion = (float)bitmapHeight / (float)bitmapWidth;
            } else {
                proportion = (float)bitmapHeight / (float)bitmapWidth;
            }
            return proportion;
        } catch (Exception e) {
            // In case of an invalid video Uri the frame retriever will throw
            // IllegalArgument Exception
            return -1;
        }
    }

    /**
     * Sets a status callback that is notified of playback progress and completion.
     *
     * @param callback
     *            the status indicator.
     */
    public void setStatusCallback(VideoViewStatusCallBack callback) {
        mCallback = callback;
    }

    /**
     * Shows a new video, sized to the screen and stopped at its first frame.
     *
     * @param videoUri the file of the video
     * @return false if the video cannot be read
     */
    final boolean updateVideo(Uri videoUri) {
        mVideoUri = videoUri;
        if (!updateSize()) {
            return false;
        }
        resetVideoPreview();
        return true;
    }

    /**
     * Used to recreate a stopped video view.
     */
    public final void resetVideoPreview() {
        if (isPlaying()) {
            stopPlayback();
        }
        if (mVideoUri != null) {
            setVideoURI(mVideoUri);
            // Seeks to 1 ms so that a frame is shown instead of an empty view.
            seekTo(1);
        }
    }

    @Override
    public void start() {
        super.start();
        // Starts the progress loop only after playback has begun, since it stops at once when
        // nothing is playing.
        post(mProgress);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Recomputes the size for the new screen dimensions; the super method is not called.
        updateSize();
    }

}
