/*
 * Shows an image button that plays one audio URI through a MediaPlayer and draws playback progress
 * as an arc around itself. play() creates the player and prepares it asynchronously. onPrepared
 * then requests transient audio focus, starts playback, runs an animator that drives
 * setPlayProgress over the clip's length, and swaps the icon to stop. stop() releases the player,
 * abandons focus, restores the play icon and tints, and clears the arc. It runs on completion, on
 * focus loss relayed through AudioHandler, and when the view loses window focus, detaches or stops
 * being visible.
 */
package com.sonyericsson.conversations.ui.audio;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.Keep;

import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.UiConfig;
import com.sonyericsson.conversations.ui.util.ToastUtil;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.conversations.debug.LogUtil;

import java.lang.ref.WeakReference;

/**
 * AudioAttachmentPlayButton. This is the button used for playing and stopping on inline audio.
 */
public class AudioAttachmentPlayButton extends ImageButton implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    /**
     * Focus changes are posted to this handler instead of being acted on inside the focus
     * listener. The handler holds the button only through a WeakReference, so a pending message
     * does not keep a collected button reachable.
     */
    private final AudioHandler mAudioHandler = new AudioHandler(this);

    private final ObjectAnimator mProgressAnim;
    private final Paint mPaint = new Paint();
    private final AudioManager mAudioManager;

    private PlaybackListener mPlaybackListener;
    private PlaybackErrorListener mPlaybackErrorListener;
    private MediaPlayer mMediaPlayer;

    /**
     * Half the stroke width, used to inset the arc's bounds so the stroke is not cut off at the
     * view's edges.
     */
    private final float mHalfStroke;
    private final RectF mDrawArea = new RectF();
    /**
     * Sweep of the progress arc in degrees, from 0 to 360.
     */
    private float mAngle;
    /**
     * Set only by swapTintsOnPlayback. The two colours captured there are exchanged between image
     * and background while playing, and put back by stop().
     */
    private boolean mSwapTintsOnPlayback;
    private int mImageTint;
    private int mBackgroundTint;

    private final AudioManager.OnAudioFocusChangeListener mAudioFocusListener
            = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // arg1 carries the focus change code; arg2 is unused.
            mAudioHandler.obtainMessage(AudioHandler.AUDIO_FOCUS_CHANGED, focusChange, 0).sendToTarget();
        }
    };

    /**
     * Constructor.
     *
     * @param context The context to be passed.
     * @param attrs The attributes to be passed.
     */
    public AudioAttachmentPlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mProgressAnim = ObjectAnimator.ofFloat(this, "playProgress", 0f, 1f);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
        mPaint.setColor(UiConfig.getPrimaryColor(getContext()));

        float strokeWidth = context.getResources().getDimensionPixelSize(
                R.dimen.inline_audio_completed_stroke_width);
        mPaint.setStrokeWidth(strokeWidth);
        // Example: a 4 px stroke gives a 2 px inset on every side of the arc rectangle.
        mHalfStroke = (strokeWidth * 0.5f);
    }

    /**
     * Sets the playback listener.
     *
     * @param playbackListener The playback listener.
     */
    public void setPlaybackListener(PlaybackListener playbackListener) {
        mPlaybackListener = playbackListener;
        // A PlaybackListener is also a PlaybackErrorListener, so this replaces any error listener
        // set earlier. Call setPlaybackErrorListener afterwards to use a different one.
        setPlaybackErrorListener(playbackListener);
    }

    /**
     * Sets the playback error listener.
     *
     * @param playbackErrorListener The playback error listener.
     */
    public void setPlaybackErrorListener(PlaybackErrorListener playbackErrorListener) {
        mPlaybackErrorListener = playbackErrorListener;
    }

    /**
     * Sets the playback progress, drawn as an arc.
     *
     * @param angle The playback progress, from 0 to 1.
     */
    @Keep
    private void setPlayProgress(float angle) {
        // Converts the animator's fraction to degrees and redraws; 0.25 gives a 90-degree arc.
        mAngle = angle * 360;
        invalidate();
    }

    /**
     * Play audio with a specified URI.
     */
    public final void play(Uri uri) {
        // Playback does not begin here. prepareAsync returns at once, and onPrepared starts the
        // audio once the source is ready.
        mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // The data source is opened with the application context, not this view's context.
            mMediaPlayer.setDataSource(ConversationsApp.getAppContext(), uri);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Any setup failure tears down through stop(), which also reports onPlaybackEnded and
            // resets the icon and arc, before the toast is shown.
            stop();
            ToastUtil.showShortToastAtTop(getContext(),
                    R.string.conversations_strings_inline_audio_play_recorded_failed);
        }
    }

    /**
     * Whether media is playing or not.
     *
     * @return Current playback status.
     */
    public final boolean isPlaying() {
        // False between play() and onPrepared, because the player exists but has not started. The
        // lifecycle hooks below therefore leave a player that is still preparing alone.
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    /**
     * Stop playback.
     */
    public final void stop() {
        // The listener hears of the end only when a player existed. Calling stop() while idle just
        // resets the visuals and abandons focus.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            if (mPlaybackListener != null) {
                mPlaybackListener.onPlaybackEnded();
            }
        }
        mAudioManager.abandonAudioFocus(mAudioFocusListener);

        setImageResource(R.drawable.ic_play);
        if (mSwapTintsOnPlayback) {
            setImageTintList(ColorStateList.valueOf(mImageTint));
            setBackgroundTintList(ColorStateList.valueOf(mBackgroundTint));
        }

        // end() jumps the animator to its final value, which sets a full circle. The reset to 0
        // must follow it, or the arc would stay drawn.
        mProgressAnim.end();
        setPlayProgress(0f);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mAudioFocusListener == null) {
            return;
        }
        // Transient focus is requested on the music stream, the same stream type set in play().
        int result = mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        // stop() may have cleared the player while it was preparing, so it is checked again before
        // starting.
        if (mMediaPlayer != null && result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mMediaPlayer.seekTo(0);
            mMediaPlayer.start();
            // The animator runs for the clip's length in milliseconds, so the arc reaches 360
            // degrees as playback ends. A 5000 ms clip sweeps 72 degrees per second.
            mProgressAnim.setDuration(mMediaPlayer.getDuration());
            mProgressAnim.start();
            setImageResource(R.drawable.ic_stop);
            if (mSwapTintsOnPlayback) {
                setImageTintList(ColorStateList.valueOf(mBackgroundTint));
                setBackgroundTintList(ColorStateList.valueOf(mImageTint));
            }

            if (mPlaybackListener != null) {
                mPlaybackListener.onPlaybackStarted();
            }
        } else if (mPlaybackErrorListener != null && result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            mPlaybackErrorListener.onPlaybackFailed();
        } else if (LogUtil.DEBUG_LOG) {
            LogUtil.d("null MediaPlayer or audio focus request failed and null playback listener");
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        stop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // These lifecycle hooks stop only active playback, since stop() would otherwise also fire
        // onPlaybackEnded and reset the view needlessly.
        if (!hasWindowFocus && isPlaying()) {
            stop();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (isPlaying()) {
            stop();
        }
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        if (isPlaying()) {
            stop();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (isPlaying() && visibility != View.VISIBLE) {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning false makes MediaPlayer also call onCompletion, which runs stop() and releases
        // the player.
        LogUtil.w("Could not Play Audio what " + what + " extra " + extra);
        if (mPlaybackListener != null) {
            mPlaybackListener.onPlaybackEnded();
        }
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: a 100x100 view with a 4 px stroke gives an arc rectangle from (2,2) to (98,98).
        mDrawArea.set(mHalfStroke, mHalfStroke, w - mHalfStroke, h - mHalfStroke);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The sweep starts at 0 degrees (the three o'clock position) and grows clockwise; with
        // mAngle at 0 nothing is visible.
        canvas.drawArc(mDrawArea, 0.0f, mAngle, false, mPaint);
    }

    /**
     * This will swap the button's image and background tint colors while playback is active.
     */
    public final void swapTintsOnPlayback() {
        // Both tint lists must already be set on the view before this call, because their default
        // colours are read here and reused for the swap.
        mSwapTintsOnPlayback = true;
        mBackgroundTint = getBackgroundTintList().getDefaultColor();
        mImageTint = getImageTintList().getDefaultColor();
    }

    /**
     * PlaybackListener interface.
     */
    public interface PlaybackListener extends PlaybackErrorListener {
        /**
         * Called when playback has ended.
         */
        void onPlaybackEnded();

        /**
         * Called when playback has started.
         */
        void onPlaybackStarted();
    }

    /**
     * Handler for audio events.
     */
    static final class AudioHandler extends Handler {
        /**
         * Audio focus change event.
         */
        public static final int AUDIO_FOCUS_CHANGED = 0;

        /**
         * Button reference.
         */
        WeakReference<AudioAttachmentPlayButton> mPlayerButton;

        /**
         * Constructor.
         *
         * @param button This button.
         */
        AudioHandler(AudioAttachmentPlayButton button) {
            mPlayerButton = new WeakReference<>(button);
        }

        @Override
        public final void handleMessage(Message msg) {
            // Messages are dropped once the button has been collected, or if they are not focus
            // changes.
            if (mPlayerButton == null || mPlayerButton.get() == null || msg.what != AUDIO_FOCUS_CHANGED) {
                return;
            }

            AudioAttachmentPlayButton button = mPlayerButton.get();
            switch (msg.arg1) {
                // Every kind of loss, including a duckable one, stops playback instead of lowering
                // the volume.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (button.isPlaying()) {
                        button.stop();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    //no action
                    break;
                default:
                    ErrorUtil.handleUnsupportedCase("Unknown message: " + msg.arg1);
            }
        }
    }

    /**
     * Playback error listener interface, declares what to do if playback failed.
     */
    public interface PlaybackErrorListener {
        /**
         * Called when playback failed.
         */
        void onPlaybackFailed();
    }
}
