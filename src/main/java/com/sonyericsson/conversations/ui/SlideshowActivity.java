/*
 * Plays an MMS message's slideshow full screen. initPlayer builds the slide model from the
 * intent's data URI, binds it to the slide view and posts a task. That task creates or reuses the
 * SmilPlayer, attaches a MediaController with next and previous buttons, listens for the
 * document's end event and registers a screen-off receiver. cleanUp removes the pending task,
 * receiver, listener and controller; it runs before initPlayer on each configuration change and on
 * destroy. The player object survives a configuration change, so playback is reloaded rather than
 * started anew. Touches and most keys re-show the controller, and the end event finishes the
 * activity.
 */
package com.sonyericsson.conversations.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.MediaController;
import android.widget.TextView;

import com.android.mms.MmsConfig;
import com.android.mms.dom.smil.SmilPlayer;
import com.android.mms.model.SlideshowModel;
import com.android.mms.model.SmilHelper;
import com.android.mms.ui.SlideView;
import com.android.mms.ui.SlideshowPresenter;
import com.google.android.mms.MmsException;
import com.velnenor.conversations.debug.LogUtil;

import java.lang.reflect.Field;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.smil.SMILDocument;

/**
 * Plays a SMIL presentation via a SmilPlayer. The Activity shows a MediaController and each time
 * it is touched the controller is shown.
 */
public class SlideshowActivity extends Activity implements EventListener {
    // Event sent by the SMIL document when the presentation has ended
    private static final String DOCUMENT_END_EVENT = "SimlDocumentEnd";

    /**
     * Created by the first posted task and reused after configuration changes; null until that
     * task runs, which the listeners and the touch and key handlers check.
     */
    private SmilPlayer mSmilPlayer;
    /**
     * Rebuilt from the model on each initPlayer; the end listener is added to it there and removed
     * in cleanUp.
     */
    private SMILDocument mSmilDoc;
    private MediaController mMediaController;
    /**
     * Non-null only while registered, because cleanUp unregisters and clears it.
     */
    private BroadcastReceiver mReceiver;
    /**
     * Created in onCreate on the main thread; runs the player setup task and the end-of-document
     * handling.
     */
    private Handler mHandler;
    /**
     * Kept so cleanUp can remove the setup task if it has not run yet.
     */
    private Runnable mCreateSmilPlayerRunner;

    /**
     * Given to the controller as its next listener: moves the player forward one slide and shows
     * the controller again.
     */
    private final View.OnClickListener mFwNextListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (MmsConfig.DEBUG) {
                LogUtil.v("onClick:ForwardButton");
            }
            if (null != mSmilPlayer) {
                mSmilPlayer.forwardSlide();
                mMediaController.show();
            }
        }
    };

    /**
     * Given to the controller as its previous listener: moves the player back one slide and shows
     * the controller again.
     */
    private final View.OnClickListener mBwNextListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (MmsConfig.DEBUG) {
                LogUtil.v("onClick:BackwardButton");
            }
            if (null != mSmilPlayer) {
                mSmilPlayer.backSlide();
                mMediaController.show();
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHandler = new Handler();

        // Window features have to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        setContentView(com.sonyericsson.conversations.R.layout.semc_conversation_slideshow);

        initPlayer();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The old controller, pending task, receiver and listener are released and then rebuilt.
        // mSmilPlayer is kept, so the new task reloads the current slide instead of playing from
        // the start.
        cleanUp();

        initPlayer();
    }

    /**
     * Loads the slideshow of the intent's message and posts the creation of the player.
     */
    private void initPlayer() {
        Intent intent = getIntent();

        Uri uri = intent.getData();
        SlideshowModel model;
        try {
            // The intent's data URI names the message; loading is bounded by the configured
            // maximum message size.
            model = SlideshowModel.createFromMessageUri(this, uri,
                    MmsConfig.getMaxMessageSize());
        } catch (MmsException e) {
            // Finishing and returning means no player task is posted for an unreadable message.
            LogUtil.e("Cannot present the slide show.", e);
            finish();
            return;
        }

        SlideView slideView = (SlideView) findViewById(com.sonyericsson.conversations.R.id.slide_view);
        // The presenter is built only for its side effect of binding the model to the view; no
        // reference is kept.
        new SlideshowPresenter(this, slideView, model);

        mCreateSmilPlayerRunner = new Runnable() {
            @Override
            public void run() {
                // A player left from an earlier initPlayer is reused so its playback state carries
                // over.
                if (null == mSmilPlayer) {
                    mSmilPlayer = new SmilPlayer();
                }
                // A new controller is made on each run, anchored to the slide view and driving the
                // player through SmilPlayerController.
                mMediaController = new MediaController(SlideshowActivity.this, false);
                mMediaController.setMediaPlayer(new SmilPlayerController(mSmilPlayer));
                mMediaController.setAnchorView(findViewById(com.sonyericsson.conversations.R.id.slide_view));
                mMediaController.setPrevNextListeners(mFwNextListener, mBwNextListener);
                try {
                    // MediaController's time TextViews are non-public fields, so reflection reads
                    // them to color them gray. If the fields are missing or inaccessible, the
                    // error is only logged and setup continues with default colors.
                    Field endTimePointer = MediaController.class.getDeclaredField("mEndTime");
                    Field currentTimePointer = MediaController.class.getDeclaredField("mCurrentTime");
                    endTimePointer.setAccessible(true);
                    currentTimePointer.setAccessible(true);
                    TextView endTimeView = (TextView) endTimePointer.get(mMediaController);
                    TextView currentTimeView = (TextView) currentTimePointer.get(mMediaController);
                    endTimeView.setTextColor(Color.GRAY);
                    currentTimeView.setTextColor(Color.GRAY);
                } catch (NoSuchFieldException e) {
                    LogUtil.e("Can not find mEndTime or mCurrentTime in MediaController", e);
                } catch (IllegalArgumentException e) {
                    LogUtil.e("Can not change mEndTime or mCurrentTime's color in MediaController", e);
                } catch (IllegalAccessException e) {
                    LogUtil.e("Can not access mEndTime or mCurrentTime in MediaController", e);
                }

                // Built from the model captured when the task was posted. The document's end event
                // is then routed to handleEvent before init and playback begin.
                mSmilDoc = SmilHelper.getDocument(model);

                ((EventTarget)mSmilDoc).addEventListener(
                        DOCUMENT_END_EVENT, SlideshowActivity.this, false);

                mSmilPlayer.init(mSmilDoc);

                // A player reused from an earlier initPlayer, such as after a configuration
                // change, can already be paused, playing or finished.
                if (mSmilPlayer.isPausedState() ||
                    mSmilPlayer.isPlayingState() ||
                    mSmilPlayer.isPlayedState()) {
                    // Playback was already started; reload the slide to show the
                    // correct media for the current slide.
                    mSmilPlayer.reload();
                } else {
                    // Otherwise, play the slideshow!
                    mSmilPlayer.play();
                }

                // A receiver is registered only when none is held, and it keeps the player it was
                // built with.
                IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
                // Pause playback when the screen turns off.
                if (null == mReceiver) {
                    mReceiver = new ScreenReceiver(mSmilPlayer);
                    SlideshowActivity.this.registerReceiver(mReceiver, filter);
                }
            }
        };
        // Setup runs on the handler's thread after the current call returns; until then cleanUp
        // can cancel it.
        mHandler.post(mCreateSmilPlayerRunner);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // show controller when the user touches the screen
        if (mSmilPlayer != null && null != mMediaController) {
            mMediaController.show();
        }

        // Returning false leaves the touch unhandled; it only re-shows the controller once a
        // player exists.
        return false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (null != mSmilPlayer) {
            // A finishing activity stops playback; otherwise it is only paused so it can continue
            // later.
            if (isFinishing()) {
                // Cancel any pending playback.
                mSmilPlayer.stop();
            } else {
                mSmilPlayer.pause();
            }

            if (null != mMediaController) {
                mMediaController.hide();
            }
        }
    }

    @Override
    protected final void onDestroy() {
        // Releases the receiver, listener and pending task before the activity is torn down.
        cleanUp();
        super.onDestroy();
    }

    /**
     * Releases the controller, the pending player creation, the receiver and the event listener.
     */
    private void cleanUp() {
        // Hides the controller and detaches it from the slide view.
        if (null != mMediaController) {
            mMediaController.hide();
            mMediaController.setAnchorView(null);
        }

        // Stops a player setup task that has not run yet.
        if (null != mHandler && null != mCreateSmilPlayerRunner) {
            mHandler.removeCallbacks(mCreateSmilPlayerRunner);
            mCreateSmilPlayerRunner = null;
        }

        if (null != mReceiver) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; clearing the field blocks a second call and lets initPlayer register a
            // new receiver.
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        // After this, the document's end event no longer reaches handleEvent.
        if (null != mSmilDoc) {
            ((EventTarget) mSmilDoc).removeEventListener(DOCUMENT_END_EVENT,
                    this, false);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Navigation, menu, back and volume keys leave the controller as it is; every key still
        // goes to super.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                break;
            default:
                // show controller when the user presses a "regular" key on the device
                if (mSmilPlayer != null && null != mMediaController) {
                    mMediaController.show();
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void handleEvent(final Event evt) {
        final Event event = evt;
        // The event may arrive on whatever thread dispatches it; posting moves the check and
        // finish onto the handler's thread. Only the document end event closes the activity.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (event.getType().equals(DOCUMENT_END_EVENT)) {
                    finish();
                }
            }
        });
    }

    /**
     * Lets the MediaController drive the SmilPlayer.
     */
    static final class SmilPlayerController implements MediaController.MediaPlayerControl {
        /**
         * The player that the controller's play, pause and time display act on; fixed at
         * construction.
         */
        private final SmilPlayer mPlayer;

        SmilPlayerController(final SmilPlayer player) {
            mPlayer = player;
        }

        @Override
        public int getCurrentPosition() {
            return mPlayer.getCurrentPosition();
        }

        @Override
        public int getDuration() {
            return mPlayer.getDuration();
        }

        @Override
        public boolean isPlaying() {
            // A null player counts as not playing.
            return null != mPlayer && mPlayer.isPlayingState();
        }

        @Override
        public void pause() {
            if (null != mPlayer) {
                mPlayer.pause();
            }
        }

        @Override
        public void start() {
            if (null != mPlayer) {
                mPlayer.start();
            }
        }

        @Override
        public boolean canPause() {
            // Pausing is always allowed, but seeking either way is reported as unsupported,
            // matching seekTo doing nothing.
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return false;
        }

        @Override
        public boolean canSeekForward() {
            return false;
        }

        /**
         * {@inheritDoc}<br/> <br/> Call not implemented.
         */
        @Override
        public void seekTo(final int arg0) {

        }

        /**
         * {@inheritDoc}<br/> <br/> Call not implemented.
         */
        @Override
        public int getBufferPercentage() {
            // Reports the content as fully buffered.
            return 100;
        }

        /**
         * {@inheritDoc}<br/> <br/> Call not implemented.
         */
        @Override
        public int getAudioSessionId() {
            // Reports 0 as the audio session id.
            return 0;
        }

    }

    /**
     * This receiver listens for the SCREEN_OFF intent and pauses playback of the slideshow when
     * that happens.
     */
    static final class ScreenReceiver extends BroadcastReceiver {
        /**
         * The player captured when the receiver was built.
         */
        private final SmilPlayer mSmilPlayer;

        ScreenReceiver(final SmilPlayer smilPlayer) {
            mSmilPlayer = smilPlayer;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (null != mSmilPlayer) {
                // Only a playing player is paused; in any other state nothing changes.
                if (mSmilPlayer.isPlayingState()) {
                    mSmilPlayer.pause();
                }
            }
        }
    }
}
