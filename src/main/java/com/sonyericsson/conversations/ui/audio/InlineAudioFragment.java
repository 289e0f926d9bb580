/*
 * Drives an inline audio recorder through four view modes: waiting to record, recording, and
 * previewing a finished clip either idle or playing. Clicks on the center button advance the mode.
 * The first click starts recording with a size limit taken from mAttachmentTarget, the next stops
 * it to obtain a clip URI, and the last hands that URI to mCallback. setViewMode updates
 * visibility, icon, colours, content descriptions and the chronometer for the new mode, then calls
 * updateAnimations with the old and new modes. The play button reports start and end back through
 * the PlaybackListener methods, which switch between the two preview modes.
 */
package com.sonyericsson.conversations.ui.audio;

import android.app.Fragment;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.attachments.AttachmentTarget;
import com.sonyericsson.conversations.ui.util.ToastUtil;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.util.MediaUtil;

/**
 * A {@link android.app.Fragment} that allows users to preview, record, and playback audio.
 */
public final class InlineAudioFragment extends Fragment implements MediaRecorder.OnErrorListener,
        MediaRecorder.OnInfoListener, View.OnClickListener, AudioAttachmentPlayButton.PlaybackListener {
    /**
     * Hides the prompt, center and decline buttons when the container is shorter than a minimum
     * height, and restores those that fit the current mode when it grows again.
     */
    private final View.OnLayoutChangeListener mLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                   int oldRight, int oldBottom) {
            if (left == 0 && top == 0 && right == 0 && bottom == 0) {
                // We need to filter out the initial invocation with all values 0
                return;
            }

            // Example: a layout 150 px tall against a 200 px minimum hides all three controls.
            if ((bottom - top) < getResources().
                    getDimensionPixelSize(R.dimen.attachment_container_min_height_for_button_visibility)) {
                mTapToStartText.setVisibility(View.INVISIBLE);
                mCenterBtn.setVisibility(View.INVISIBLE);
                mDeclineButton.setVisibility(View.INVISIBLE);
            } else {
                // Only controls that setViewMode shows in this mode come back, so the prompt stays
                // hidden while previewing and the decline button while recording.
                if (mViewMode == ViewMode.RECORD_IDLE) {
                    mTapToStartText.setVisibility(View.VISIBLE);
                } else if (mViewMode == ViewMode.PREVIEW_IDLE) {
                    mDeclineButton.setVisibility(View.VISIBLE);
                }
                mCenterBtn.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * URI of the last finished recording. It is null until one is made, and again after it is
     * attached or declined or the fragment pauses.
     */
    private Uri mAudioUri;
    /**
     * Null until the first setViewMode in onResume, and assigned only at the end of setViewMode.
     */
    private ViewMode mViewMode;

    private AudioAttachmentPlayButton mPlayButton;
    private ImageButton mDeclineButton;
    private ImageButton mCenterBtn;

    private TextView mTapToStartText;
    private Chronometer mChronometer;
    private ImageView mLevelMeter;
    private SoundLevelAnimator mSoundLevelAnim;

    /**
     * Will be called when a completed audio recording is in consideration for attaching.
     */
    public Callback mCallback;
    /**
     * The AttachmentTarget the audio will be attached to, the audio can not be larger than what's
     * remaining for it.
     */
    public AttachmentTarget mAttachmentTarget;

    private LevelTrackingMediaRecorder mAudioRecorder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.inline_audio_fragment, root, false);
        // Returning null leaves the fragment without a view, so onViewCreated does not run and no
        // fields are bound.
        if (layout == null || getActivity() == null) {
            return null;
        }

        layout.addOnLayoutChangeListener(mLayoutChangeListener);

        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTapToStartText = view.findViewById(R.id.audio_recorder_text);
        mCenterBtn = view.findViewById(R.id.audio_center_btn);
        mChronometer = view.findViewById(R.id.audio_chronometer);
        mDeclineButton = view.findViewById(R.id.audio_decline_button);
        mLevelMeter = view.findViewById(R.id.sound_levels);
        mPlayButton = view.findViewById(R.id.audio_player_btn);
        // This also makes the fragment the play button's error listener, since PlaybackListener
        // extends PlaybackErrorListener.
        mPlayButton.setPlaybackListener(this);
        mAudioRecorder = new LevelTrackingMediaRecorder();
        mCenterBtn.setOnClickListener(this);
        mDeclineButton.setOnClickListener(this);
        mPlayButton.setOnClickListener(this);
        // The level animator reads levels from the same recorder that the center button starts and
        // stops.
        mSoundLevelAnim = new SoundLevelAnimator(mAudioRecorder, mLevelMeter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts from record mode; onPause has already dropped any URI.
        setViewMode(ViewMode.RECORD_IDLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.audio_decline_button:
                if (mPlayButton.isPlaying()) {
                    // Playback is stopped before the recorded file is deleted and the view returns
                    // to record mode.
                    mPlayButton.stop();
                }
                if (mAudioUri != null) {
                    MediaUtil.deleteFileUri(mAudioUri);
                }
                setViewMode(ViewMode.RECORD_IDLE);
                break;
            case R.id.audio_center_btn:
                switch (mViewMode) {
                    case RECORD_IDLE:
                        // With fewer than 1024 remaining on the attachment target, recording is
                        // refused up front. Otherwise the remaining size becomes the recorder's
                        // limit, which later triggers the max-filesize info in onInfo.
                        if (mAttachmentTarget.getCurrentRemainingSize() < 1024) {
                            ToastUtil.showShortToastAtTop(getContext(),
                                    R.string.conversations_strings_inline_audio_max_recording_size_reached);
                        } else if (mAudioRecorder.startRecording(this, this,
                                mAttachmentTarget.getCurrentRemainingSize())) {
                            // The screen stays on only while recording; the flag is cleared when
                            // recording stops, fails, reaches its limit or the fragment pauses.
                            mCenterBtn.setKeepScreenOn(true);
                            setViewMode(ViewMode.RECORDING);
                        } else {
                            ToastUtil.showShortToastAtTop(getContext(),
                                    R.string.conversations_strings_inline_audio_record_failed);
                        }
                        break;
                    case PREVIEW_IDLE:
                    case PREVIEW_PLAYBACK:
                        if (mAudioUri != null) {
                            // The URI is cleared after handing it over, so a later decline or
                            // pause does not touch the attached file.
                            mCallback.attachAudio(mAudioUri);
                            mAudioUri = null;
                        } else {
                            // A second click after attaching finds no URI and returns to record
                            // mode.
                            setViewMode(ViewMode.RECORD_IDLE);
                        }
                        break;
                    case RECORDING:
                        // stopRecording's result picks the next mode: a URI leads to preview, null
                        // back to record idle.
                        mAudioUri = mAudioRecorder.stopRecording();
                        mCenterBtn.setKeepScreenOn(false);
                        setViewMode(mAudioUri != null ?
                                ViewMode.PREVIEW_IDLE :
                                ViewMode.RECORD_IDLE);
                        break;
                    default:
                        ErrorUtil.handleUnsupportedCase("Center button clicked unhandled in mode " + mViewMode);
                }
                break;
            case R.id.audio_player_btn:
                if (mPlayButton.isPlaying()) {
                    mPlayButton.stop();
                } else {
                    mPlayButton.play(mAudioUri);
                }
            default:
                break;
        }
    }

    @Override
    public void onError(MediaRecorder mp, int what, int extra) {
        // Only the keep-screen-on flag is cleared; the view mode is left unchanged.
        mCenterBtn.setKeepScreenOn(false);
        LogUtil.w("Could not record Audio what " + what + " extra " + extra);
    }

    @Override
    public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
        mCenterBtn.setKeepScreenOn(false);
        // Reaching the size limit passed to startRecording ends the recording and goes straight to
        // preview, as a manual stop would.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            mAudioUri = mAudioRecorder.stopRecording();
            setViewMode(ViewMode.PREVIEW_IDLE);
            ToastUtil.showShortToastAtTop(getContext(),
                    R.string.conversations_strings_inline_audio_max_recording_size_reached);
        } else {
            LogUtil.w("Error while recording Audio what " + what + " extra " + extra);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing stops recording and playback and drops the URI without deleting the file.
        mAudioRecorder.stopRecording();
        mCenterBtn.setKeepScreenOn(false);
        mPlayButton.stop();
        mSoundLevelAnim.cancel();
        mAudioUri = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mSoundLevelAnim = null;
    }

    @Override
    public void onPlaybackStarted() {
        // Playback start and end toggle between the two preview modes, which also restarts or
        // stops the chronometer.
        setViewMode(ViewMode.PREVIEW_PLAYBACK);
    }

    @Override
    public void onPlaybackEnded() {
        setViewMode(ViewMode.PREVIEW_IDLE);
    }

    @Override
    public void onPlaybackFailed() {
        ToastUtil.showShortToastAtTop(getContext(),
                R.string.conversations_strings_inline_audio_play_recorded_failed);
    }

    private void setViewMode(ViewMode viewMode) {
        // Prompt only in RECORD_IDLE; play and decline in both preview modes; chronometer while
        // recording or playing; level meter only while recording.
        boolean showTextPrompt = viewMode == ViewMode.RECORD_IDLE;
        boolean showPlaybackButtons = viewMode == ViewMode.PREVIEW_IDLE || viewMode == ViewMode.PREVIEW_PLAYBACK;
        boolean showChronometer = viewMode == ViewMode.RECORDING || viewMode == ViewMode.PREVIEW_PLAYBACK;
        boolean showLevelMeter = viewMode == ViewMode.RECORDING;

        mTapToStartText.setVisibility(showTextPrompt ? View.VISIBLE : View.INVISIBLE);
        mPlayButton.setVisibility(showPlaybackButtons ? View.VISIBLE : View.INVISIBLE);
        mDeclineButton.setVisibility(showPlaybackButtons ? View.VISIBLE : View.INVISIBLE);
        mChronometer.setVisibility(showChronometer ? View.VISIBLE : View.INVISIBLE);
        mLevelMeter.setVisibility(showLevelMeter ? View.VISIBLE : View.INVISIBLE);

        int iconResourceId;
        String contentDescription;
        // Defaults for the preview modes. RECORD_IDLE and RECORDING override the button colour,
        // and RECORDING also overrides the text colour.
        int buttonColorResId = R.color.inline_audio_icon_background_accept;
        int textColorResId = R.color.inline_audio_text_color;
        switch (viewMode) {
            case RECORD_IDLE:
                iconResourceId = R.drawable.scalable_mic;
                buttonColorResId = R.color.inline_picker_decline_color;
                contentDescription = getString(R.string.conversations_strings_inline_audio_record_icon_txt);
                break;
            case RECORDING:
                iconResourceId = R.drawable.ic_stop;
                contentDescription = getString(R.string.conversations_strings_inline_audio_stop_record_icon_txt);
                buttonColorResId = R.color.inline_audio_chronometer_background;
                textColorResId = R.color.inline_audio_chronometer_background;
                break;
            case PREVIEW_IDLE:
            case PREVIEW_PLAYBACK:
                iconResourceId = R.drawable.ic_check;
                contentDescription = getString(R.string.conversations_strings_inline_audio_apply_record_icon_txt);
                String playbackContentDescription;
                if (viewMode ==  ViewMode.PREVIEW_PLAYBACK) {
                    playbackContentDescription =
                            getString(R.string.conversations_strings_inline_audio_stop_playback_icon_txt);
                } else {
                    playbackContentDescription =
                            getString(R.string.conversations_strings_inline_audio_playback_icon_txt);
                }
                mPlayButton.setContentDescription(playbackContentDescription);
                mDeclineButton.setContentDescription(
                        getString(R.string.conversations_strings_inline_audio_delete_record_icon_txt));
                break;
            default:
                // An unknown mode returns after visibilities are set, without recording the mode.
                return;
        }

        final Context context = getContext();
        if (showChronometer) {
            mChronometer.setTextColor(context.getColor(textColorResId));
        }

        // The chronometer restarts from zero on every entry into a counting mode, so playing a
        // preview counts from 0:00 rather than continuing the recording time.
        updateChronometer(showChronometer);

        Drawable icon = context.getDrawable(iconResourceId);
        // If the icon cannot be loaded, the mode is not recorded and no animation runs.
        if (icon == null) {
            return;
        }

        // mutate() gives this drawable its own state, so the white tint does not change other
        // users of the same resource.
        icon.mutate().setTint(context.getColor(R.color.conversations_white_tint_color));
        mCenterBtn.setImageDrawable(icon);
        mCenterBtn.setBackgroundTintList(ColorStateList.valueOf(context.getColor(buttonColorResId)));
        mCenterBtn.setContentDescription(contentDescription);
        // The old mode must be read before mViewMode is overwritten, since updateAnimations
        // chooses its transition from the pair.
        ViewMode oldViewMode = mViewMode;
        mViewMode = viewMode;
        updateAnimations(oldViewMode, mViewMode);
    }

    private void updateChronometer(boolean keepCounting) {
        if (keepCounting) {
            mChronometer.setBase(SystemClock.elapsedRealtime());
            mChronometer.start();
        } else {
            mChronometer.stop();
        }
    }

    private void updateAnimations(ViewMode oldMode, ViewMode newMode) {
        // Entering RECORD_IDLE from anything but RECORDING scales the center button in, including
        // the first call, where the old mode is null.
        if (oldMode != ViewMode.RECORDING && newMode == ViewMode.RECORD_IDLE) {
            Animation scale100 = AnimationUtils.loadAnimation(getContext(), R.anim.fab_scale);
            mCenterBtn.startAnimation(scale100);
        } else if (oldMode == ViewMode.RECORDING && newMode == ViewMode.PREVIEW_IDLE) {
            mSoundLevelAnim.end();
            // distance is the horizontal gap from the center button to the decline button. The
            // decline button slides in from the center button's x, and the play button from an
            // offset of +distance. With a 120 px gap, they start at -120 px and +120 px.
            float distance = mDeclineButton.getX() - mCenterBtn.getX();
            Animation scale15 = AnimationUtils.loadAnimation(getContext(), R.anim.fab_mode_scale);
            mCenterBtn.startAnimation(scale15);
            TranslateAnimation delete = new TranslateAnimation(-distance, 0, 0, 0);
            delete.setDuration(250);
            delete.setInterpolator(new DecelerateInterpolator());
            mDeclineButton.startAnimation(delete);
            TranslateAnimation play = new TranslateAnimation(distance, 0, 0, 0);
            play.setDuration(250);
            play.setInterpolator(new DecelerateInterpolator());
            mPlayButton.startAnimation(play);
        } else if (oldMode == ViewMode.RECORD_IDLE && newMode == ViewMode.RECORDING) {
            // Level metering animates only from record idle into recording; it is ended again on
            // the switch to preview.
            mSoundLevelAnim.start();
        }
    }

    /**
     * ViewMode that defines the different modes of inline recording.
     */
    enum ViewMode {
        /**
         * Idle recording mode, not recording.
         */
        RECORD_IDLE,
        /**
         * Currently recording.
         */
        RECORDING,
        /**
         * Idle playback mode, not playing.
         */
        PREVIEW_IDLE,
        /**
         * Currently playing.
         */
        PREVIEW_PLAYBACK
    }

    /**
     * Callback for when an audio file is ready to be attached.
     */
    public interface Callback {
        /**
         * Attach an audio recording represented by the audioUri to the attachment container.
         *
         * @param audioUri The Uri to the audio file.
         */
        void attachAudio(Uri audioUri);
    }
}
