package com.sonyericsson.conversations.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class is used to parse gif pictures.
 */
public class GifController {
    private static final int START_MESSAGE = 1;
    private static final int STOP_MESSAGE = 2;
    private static final int PAUSE_MESSAGE = 3;
    private static final int UPDATE_FRAME = 5;

    // This interval determines the interval between two successive frames
    private static final int INTERVAL_BETWEEN_GIF_FRAME = 30;

    /**
     * The message tag of GIF.
     */
    private static final String GIFPLAYER_MSG_TAG = "GIF";

    /**
     * The status of the GIF start.
     */
    public static final int GIFPLAYER_STATUS_START = 1;

    /**
     * The status of the GIF stop.
     */
    public static final int GIFPLAYER_STATUS_STOP = 2;

    /**
     * The status of the GIF pause.
     */
    public static final int GIFPLAYER_STATUS_PAUSE = 3;

    /**
     * The status of the GIF update.
     */
    public static final int GIFPLAYER_STATUS_UPDATE = 5;
    private Movie mMovie;
    private int mGifPlayerTime = 0;
    private long mCurSystemTime = 0;
    private long mMovieStart = 0;
    private int mDur = 0;
    private GifListener mGifListener = null;
    private Context mContext;

    private int mStatus = 0;

    private boolean mIsAnimation = false;
    private int mRefreshInterval;

    /**
     * Listener that notifies a listener when a gif state changes.
     */
    public interface GifListener {
        /**
         * When the GIF frame is changed, request to redraw the view.
         */
        public void onFrameChanged();
    }

    /**
     * Register a Gif listener.
     * 
     * @param gifListener
     *            The listener to be notified
     */
    public void registerGifListener(GifListener gifListener) {
        this.mGifListener = gifListener;
    }

    /**
     * The handler is created on the thread that builds the controller; all playback state changes
     * happen in its messages.
     */
    private Handler redrawHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Message mMsg;
            switch (msg.what) {
            case START_MESSAGE:
                mStatus = GIFPLAYER_STATUS_START;
                // New start, the mMovieStart updated
                if (mMovieStart != 0) { // We have already played some frames..
                    // On resume the start time is shifted back by the elapsed play time, so
                    // playback continues from the frame it paused on.
                    mMovieStart = System.currentTimeMillis() - mGifPlayerTime;
                } else { // This is the first time we start to play. mMovieStart will be
                         // initialized in updateMovie().
                    mGifPlayerTime = 0;
                }
                mMsg = redrawHandler.obtainMessage(UPDATE_FRAME, GIFPLAYER_MSG_TAG);
                // Each START or UPDATE posts the next UPDATE, so frames keep coming until STOP or
                // PAUSE removes the tagged messages.
                redrawHandler.sendMessageDelayed(mMsg, mRefreshInterval);
                break;
            case STOP_MESSAGE:
                mStatus = GIFPLAYER_STATUS_STOP;
                // Request to stop and start to play gif from the begin.
                mMovieStart = 0;
                mGifPlayerTime = 0;
                // Removes only messages and callbacks carrying the GIF tag.
                removeCallbacksAndMessages(GIFPLAYER_MSG_TAG);
                break;
            case PAUSE_MESSAGE:
                mStatus = GIFPLAYER_STATUS_PAUSE;
                // Just stop the gif player. but do not reset timer variable
                removeCallbacksAndMessages(GIFPLAYER_MSG_TAG);
                break;
            case UPDATE_FRAME:
                mStatus = GIFPLAYER_STATUS_UPDATE;
                updateMovie();
                mMsg = redrawHandler.obtainMessage(UPDATE_FRAME, GIFPLAYER_MSG_TAG);
                redrawHandler.sendMessageDelayed(mMsg, mRefreshInterval);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Constructor of GIF Controll.
     * 
     * @param context
     *            The context to be related to
     */
    public GifController(Context context) {
        this(context, INTERVAL_BETWEEN_GIF_FRAME);
    }

    /**
     * Constructor of GIF Controll.
     * 
     * @param context
     *            The context to be related to
     * @param refreshInterval
     *            The refresh interval to be picked up for frame to frame transition
     */
    public GifController(Context context, int refreshInterval) {
        this.mContext = context;
        this.mRefreshInterval = refreshInterval;
        this.mIsAnimation = false;
        redrawHandler.removeCallbacksAndMessages(GIFPLAYER_MSG_TAG);
    }

    private byte[] streamToBytes(InputStream is, long size) {
        // Size comes from getImageSize and may be 0 or a lower bound; it is only the starting
        // capacity and the stream grows as needed.
        ByteArrayOutputStream os = new ByteArrayOutputStream((int) size);
        int len = 0;
        byte[] buffer = new byte[1024];
        try {
            while ((len = is.read(buffer)) >= 0) {
                os.write(buffer, 0, len);
            }
        } catch (java.io.IOException e) {
            // ignore
        }
        return os.toByteArray();
    }

    private void updateMovie() {
        mCurSystemTime = System.currentTimeMillis();
        // A start time of 0 means not yet started, so the first frame fixes the start.
        mMovieStart = mMovieStart == 0 ? mCurSystemTime : mMovieStart;
        // Play time wraps around the duration; for example 2500 ms elapsed with 1000 ms duration
        // gives time 500.
        mGifPlayerTime = (int) ((mCurSystemTime - mMovieStart) % mDur);

        mMovie.setTime(mGifPlayerTime);
        if (mGifListener != null) {
            mGifListener.onFrameChanged();
        }
    }

    /**
     * Decode a GIF image resource into a Movie.
     * 
     * @param id
     *            The resource identifier of the drawable resource to decode
     * @return Return true if successful
     */
    public boolean decodeGifImage(int id) throws IOException {
        InputStream is = null;

        // Reset first, so a failed decode leaves no earlier movie or timing behind.
        resetMovie();

        try {
            is = mContext.getResources().openRawResource(id);
            // Any decoding exception reports failure; the stream is still closed in finally.
            mMovie = Movie.decodeStream(is);
        } catch (Exception e) {
            return false;
        } finally {
            if (is != null) {
                is.close();
            }
        }

        return setMovie(mMovie);
    }

    /**
     * Set the Movie for this instance.
     * 
     * @param movie
     *            The Movie to be set
     * @return {@code true} if Movie was successfully set for this instance, {@code false} otherwise
     */
    public boolean setMovie(Movie movie) {
        mMovie = movie;
        if (mMovie != null) {
            mIsAnimation = true;
            mDur = mMovie.duration();
            // A zero duration would make the modulo in updateMovie throw, so 1000 ms is used
            // instead.
            if (mDur == 0) {
                mDur = 1000;
            }
            // A non-null movie starts playing as soon as it is set.
            startAnimation();
        } else {
            mIsAnimation = false;
        }

        return mIsAnimation;
    }

    private long getImageSize(Uri uri) throws IOException {
        InputStream code = null;
        long size = 0;

        // Only content and file URIs have a size; other schemes report 0. A null scheme throws
        // here.
        if (uri.getScheme().equals("content")) {

            try {
                code = mContext.getContentResolver().openInputStream(uri);
                size = code.available();
            } catch (IOException e) {
                return size;
            } finally {
                if (code != null) {
                    code.close();
                }
            }
        } else if (uri.getScheme().equals("file")) {
            File f = new File(uri.getPath());
            size = f.length();
        }

        return size;
    }

    /**
     * Decode a image Uri into a Movie, the image must be in a gif format.
     * 
     * @param uri
     *            The Uri of the image to decode
     * @return Return true if successful
     */
    public boolean decodeGifImage(Uri uri) throws IOException {
        InputStream is = null;
        resetMovie();

        try {
            is = (FileInputStream) mContext.getContentResolver().openInputStream(uri);
            long size = getImageSize(uri);
            byte[] array = streamToBytes(is, size);
            mMovie = Movie.decodeByteArray(array, 0, array.length);
        } catch (RuntimeException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            if (is != null) {
                is.close();
            }
        }

        return setMovie(mMovie);
    }

    /**
     * Get the height of the decoded image.
     * 
     * @return The image height
     */
    public int getImageHeight() {

        return mMovie != null ? mMovie.height() : 0;
    }

    /**
     * Get the width of the decoded image.
     * 
     * @return The image width
     */
    public int getImageWidth() {
        return mMovie != null ? mMovie.width() : 0;
    }

    /**
     * Get the status of GIF player.
     * 
     * @return Return GIF player status
     */
    public int getStatus() {
        return mStatus;
    }

    /**
     * Reset the Gif Controller to it's default state.
     */
    public void reset() {
        resetMovie();
        mIsAnimation = false;
        redrawHandler.removeCallbacksAndMessages(GIFPLAYER_MSG_TAG);
    }

    private void resetMovie() {
        mStatus = 0;
        mMovie = null;
        mMovieStart = 0;
        mGifPlayerTime = 0;
        mDur = 0;
        redrawHandler.removeCallbacksAndMessages(GIFPLAYER_MSG_TAG);
        // Resetting also restores the default frame interval, dropping any earlier setDelay value.
        this.mRefreshInterval = INTERVAL_BETWEEN_GIF_FRAME;
    }

    /**
     * Set the refresh interval between two successive frames.
     * 
     * @param delay
     *            The refresh interval to be picked up for frame to frame transition
     */
    public void setDelay(int delay) {
        this.mRefreshInterval = delay;
    }

    /**
     * Start the GIF animation from the beginning.
     */
    public void startAnimation() {
        if (mIsAnimation) {
            Message mMsg = redrawHandler.obtainMessage(START_MESSAGE, GIFPLAYER_MSG_TAG);
            redrawHandler.sendMessage(mMsg);
        }
    }

    /**
     * Stop the GIF animation. After calling this, it can NOT be resumed.
     */
    public void stopAnimation() {
        if (mIsAnimation) {
            Message mMsg = redrawHandler.obtainMessage(STOP_MESSAGE, GIFPLAYER_MSG_TAG);
            // Stop and pause go to the front of the queue so they take effect before any pending
            // frame update.
            redrawHandler.sendMessageAtFrontOfQueue(mMsg);
        }
    }

    /**
     * Resume the GIF animation.
     */
    public void resumeAnimation() {
        startAnimation();
    }

    /**
     * Pause the GIF animation. After calling this, it can be resumed.
     */
    public void pauseAnimation() {
        if (mIsAnimation) {
            Message mMsg = redrawHandler.obtainMessage(PAUSE_MESSAGE, GIFPLAYER_MSG_TAG);
            redrawHandler.sendMessageAtFrontOfQueue(mMsg);
        }
    }

    /**
     * Draw the GIF image.
     * 
     * @param canvas
     *            The canvas where the gif is drawn to
     * @param x
     *            The position of the image to draw to on X axis
     * @param y
     *            The position of the image to draw to on Y axis
     */
    public void drawImage(Canvas canvas, int x, int y) {
        // Needs a decoded movie; calling it with none throws NullPointerException.
        mMovie.draw(canvas, x, y);
    }
}
