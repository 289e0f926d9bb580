/*
 * Runs the inline camera inside the attachment picker. It wires the buttons, the preview
 * SurfaceView and the replay view to the shared InlineCameraController singleton, and switches
 * which controls are visible through the ViewMode states. User clicks go through onClick, which
 * asks the controller to capture, record, stop or swap cameras. The controller answers through the
 * MediaCaptureCallback methods, which move the captured file to a draft Uri and switch the UI to
 * an accept state. Within this class only setupCameraViews assigns mViewMode, and it must run
 * after onViewCreated has looked up the views. Accepted drafts go to the Callback, and picker
 * states from onPickerStateChange decide whether clicks are handled.
 */
package com.sonyericsson.conversations.ui.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.PickerStateChangeListener;
import com.sonyericsson.conversations.ui.attachments.AttachmentBarContainer.PickerState;
import com.sonyericsson.conversations.ui.attachments.AttachmentTarget;
import com.sonyericsson.conversations.ui.util.ToastUtil;
import com.sonyericsson.conversations.ui.util.ViewUtils;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.espresso.IdlingConversationsResource;
import com.velnenor.conversations.util.MediaUtil;
import com.velnenor.forklift.HeavyTask;

import java.io.File;

/**
 * A {@link Fragment} subclass that handles the UI of an inline camera, and does communication
 * with InlineCameraController to perform and manage capture.
 */
public final class InlineCameraFragment extends Fragment
        implements View.OnClickListener,
        PickerStateChangeListener,
        InlineCameraController.MediaCaptureCallback {

    private static IdlingConversationsResource sInlineCameraTestIdler;

    /**
     * True while the decline, play and center buttons are shown over video replay;
     * setShowVideoControls changes it and returns the previous value.
     */
    private boolean mShowVideoControls;
    /**
     * Null until onViewCreated calls setupCameraViews on first creation; only setupCameraViews
     * assigns it, after it has updated the views for the new mode.
     */
    ViewMode mViewMode;
    /**
     * Read only when the record button is clicked, for the remaining attachment size and the
     * IM-composing flag passed to recordVideo, so the host must set it before then.
     */
    public AttachmentTarget mAttachmentTarget;
    /**
     * Receives accepted media and full-screen requests; it is used without a null check in onClick
     * and resetPortraitScreenMode, so the host must set it before those run.
     */
    public Callback mCallback;

    // Audio manager to handle audio focus on video playing
    private AudioManager mAudioManager;

    /**
     * Set when the user accepts the draft video; onPause then deletes the image draft instead of
     * the video one.
     */
    private boolean videoAccepted = false;
    /**
     * Set when the user accepts the draft picture; onPause uses it only if no video was accepted.
     */
    private boolean mImageAccepted = false;

    /**
     * Any loss of focus, whether permanent, transient or duckable, stops a playing replay and
     * returns the UI to ACCEPT_VIDEO. Regaining focus does nothing, so playback never resumes by
     * itself.
     */
    private final OnAudioFocusChangeListener mAudioFocusChangeListener = new OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (mVideoView != null && mVideoView.isPlaying()) {
                        mVideoView.resetVideoPreview();
                        resetVideoPlayButton();
                        setupCameraViews(ViewMode.ACCEPT_VIDEO);
                    }
                    break;
            }
        }
    };

    private RecordProgress mRecordProgress;
    private ImageButton mSwapCameraButtonView;
    private ImageButton mRecordVideoButton;
    private ImageButton mDeclinePictureButtonView;
    private FrameLayout mViewFrameLayout;
    private AngularProgressButton mVideoPlayButton;
    private InlineVideoView mVideoView;
    /**
     * Destination Uri for the captured picture from MediaUtil.getPhotoUri; a null value at accept
     * time sends the UI back to capture mode.
     */
    private Uri mUriDraftPicture;
    /**
     * Destination Uri for the recorded video from MediaUtil.getVideoUri; it is passed to the
     * replay view and to attachVideo.
     */
    private Uri mUriDraftVideo;

    // Draft media files renamed from the captured output
    private Uri mTempDraftImageUri;
    /**
     * These two are set only after a successful rename, so a non-null value names a file that was
     * moved into place.
     */
    private Uri mTempDraftVideoUri;
    /**
     * Switched to true by the first completed capture request, which enables the buttons that
     * onViewCreated disabled; nothing here sets it back to false.
     */
    private boolean mCameraIsGettingImages = false;
    /**
     * Cleared when a camera swap is requested and set again by the next completed capture request,
     * which re-enables the buttons disabled for the swap.
     */
    private boolean mCameraToggleReady = true;
    private ImageButton mCameraCenterBtn;
    private ImageView mPreviewPictureAcceptImageView;

    private ImageButton mFullScreenButton;

    /**
     * Last picker state. It is null before the first onPickerStateChange, and onClick ignores
     * clicks while it is null, CLOSED or CLOSING.
     */
    private PickerState mPickerState;
    /**
     * Full-screen state last applied in portrait. Landscape does not change it, so
     * resetPortraitScreenMode can compare it with mPickerState after a rotation.
     */
    private boolean mIsPortraitFullScreen = false;
    /**
     * Enabled by setupCameraViews only in TAKING_PICTURE_OR_VIDEO and disabled in every other mode
     * and in onDestroyView.
     */
    private OrientationEventListener mOrientationEventListener;

    /**
     * Inflates the layout, initializes the shared controller, and adds the size and touch
     * listeners. It returns null when there is no view or no activity, so none of the later setup
     * runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.inline_camera_fragment, container, false);
        if (view == null || getActivity() == null) {
            return null;
        }

        // Paired with InlineCameraController.cleanup in onDestroyView, so each view lifetime
        // initializes the singleton once.
        InlineCameraController.getInstance().init();

        view.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A zero rectangle carries no size, so the current visibility is left as it is.
                if (left == 0 && top == 0 && right == 0 && bottom == 0) {
                    return;
                }

                // The three capture buttons are hidden while the container is shorter than the
                // dimension resource. For example, with a threshold of 150 px, top 300 and bottom
                // 400 give a height of 100 and hide them.
                if (bottom - top < getResources().getDimensionPixelSize(R.dimen.attachment_container_min_height_for_button_visibility)) {
                    mCameraCenterBtn.setVisibility(View.INVISIBLE);
                    mRecordVideoButton.setVisibility(View.INVISIBLE);
                    mSwapCameraButtonView.setVisibility(View.INVISIBLE);
                    return;
                }

                // Buttons are shown again only in capture mode. The scale animation plays only
                // when the center button was not visible, so an ordinary relayout does not replay
                // it.
                if (mViewMode == ViewMode.TAKING_PICTURE_OR_VIDEO) {
                    if (mCameraCenterBtn.getVisibility() != View.VISIBLE) {
                        mCameraCenterBtn.startAnimation(AnimationUtils.loadAnimation(getContext(), com.sonyericsson.conversations.R.anim.fab_scale));
                    }
                    mCameraCenterBtn.setVisibility(View.VISIBLE);
                    mRecordVideoButton.setVisibility(View.VISIBLE);
                    mSwapCameraButtonView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Returning true consumes the touch in the recording, replay and accept modes, so it goes
        // no further. In TAKING_PICTURE_OR_VIDEO it returns false and the event propagates as
        // usual.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View view, MotionEvent event) {
                switch (mViewMode) {
                    case PLAYING_VIDEO:
                    case TAKING_VIDEO:
                    case ACCEPT_VIDEO:
                    case ACCEPT_PICTURE:
                        return true;
                }
                return false;
            }
        });

        return view;
    }

    /**
     * Looks up every view and wires the click, surface and replay callbacks, then enters capture
     * mode. The setupCameraViews and setupButtonLayout calls must come after the lookups because
     * they touch all these views.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

        mSwapCameraButtonView = (ImageButton) view.findViewById(R.id.camera_swap_button);
        mFullScreenButton = (ImageButton) view.findViewById(R.id.camera_fullscreen_button);
        mCameraCenterBtn = (ImageButton) view.findViewById(R.id.camera_center_btn);
        mDeclinePictureButtonView = (ImageButton) view.findViewById(R.id.decline_button);
        mRecordVideoButton = (ImageButton) view.findViewById(R.id.camera_video_record_button);
        mPreviewPictureAcceptImageView = (ImageView) view.findViewById(R.id.preview_picture_select);
        mViewFrameLayout = (FrameLayout) view.findViewById(R.id.inline_camera_framelayout);
        mRecordProgress = (RecordProgress) view.findViewById(R.id.record_progress);

        mFullScreenButton.setOnClickListener(this);
        mCameraCenterBtn.setOnClickListener(this);

        mSwapCameraButtonView.setOnClickListener(this);
        mDeclinePictureButtonView.setOnClickListener(this);
        mRecordVideoButton.setOnClickListener(this);
        // The surface callback first passes the surface to the controller and, on a later
        // surfaceChanged, opens the camera.
        mSurfaceView = (SurfaceView) view.findViewById(R.id.camera_surfaceview);
        SurfaceHolder surfaceHolder = mSurfaceView.getHolder();
        surfaceHolder.addCallback(mSurfaceHolderCallback);

        mVideoPlayButton = (AngularProgressButton) view.findViewById(R.id.play_button);
        mVideoPlayButton.setOnClickListener(this);
        mVideoView = (InlineVideoView) view.findViewById(R.id.video_replay_surface);
        mVideoView.setStatusCallback(mVideoPlayStatusListener);

        // Buttons start disabled until onCaptureCompleted reports the first completed capture
        // request.
        setCameraButtons(false);

        // Watches the sensor during capture. A direct flip between ROTATION_90 and ROTATION_270
        // re-runs setupSurfaceView on the preview; other rotation changes are left to
        // onConfigurationChanged.
        mOrientationEventListener = new OrientationEventListener(getActivity()) {
            // -1 matches no Surface rotation constant, so the first event only records the current
            // rotation.
            private int mLastRotation = -1;

            @Override
            public void onOrientationChanged(int orientation) {
                // Nothing is done outside capture mode or when the sensor reports
                // ORIENTATION_UNKNOWN.
                if (InlineCameraFragment.this.mViewMode != ViewMode.TAKING_PICTURE_OR_VIDEO
                        || orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return;
                }
                Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();
                int currentRotation = display.getRotation();
                boolean landscapeChanged = false;
                // For example, a last rotation of 90 and a current one of 270 sets the flag, while
                // a change from 0 to 90 does not.
                if (mLastRotation == Surface.ROTATION_90 && currentRotation == Surface.ROTATION_270) {
                    landscapeChanged = true;
                } else if (mLastRotation == Surface.ROTATION_270 && currentRotation == Surface.ROTATION_90) {
                    landscapeChanged = true;
                }
                mLastRotation = currentRotation;
                if (landscapeChanged) {
                    InlineCameraController.getInstance().setupSurfaceView(mSurfaceView);
                }
            }
        };

        // On first creation mViewMode is still null, so the early return in setupCameraViews does
        // not skip this call.
        setupCameraViews(ViewMode.TAKING_PICTURE_OR_VIDEO);
        // The layout depends on orientation and reads mViewMode for the full-screen button, so it
        // runs after the mode has been set.
        setupButtonLayout();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The controller is a shared singleton, so this fragment registers again as the receiver
        // of capture results on every resume.
        InlineCameraController.getInstance().setCaptureCallback(this);
    }

    /**
     * Releases the camera, deletes the draft of the type that was not accepted, and marks the
     * picker CLOSED, so clicks are ignored until onPickerStateChange reports a new state.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Unlock rotation
        ViewUtils.unlockOrientation(getActivity());
        InlineCameraController.getInstance().cleanupCamera();

        // When a video was accepted, the image draft is deleted; otherwise, when an image was
        // accepted, the video draft is deleted. If neither was accepted, both drafts are kept.
        if (videoAccepted) {
            deleteTempDraftUri(mTempDraftImageUri);
        } else if (mImageAccepted) {
            deleteTempDraftUri(mTempDraftVideoUri);
        }
        mPickerState = PickerState.CLOSED;
    }

    /**
     * A null Uri means no draft was renamed into place, so there is nothing to delete.
     */
    private static void deleteTempDraftUri(Uri uri) {
        if (uri != null) {
            MediaUtil.deleteFileUri(uri);
        }
    }

    /**
     * Undoes the setup from onCreateView and onViewCreated: it cleans up the controller, stops
     * replay, gives up audio focus and stops orientation events.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        InlineCameraController.getInstance().cleanup();
        mVideoView.stopPlayback();
        mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
        }
    }

    /**
     * As soon as closing starts, the replay and preview surfaces are hidden. Both views are
     * assigned together in onViewCreated, so one null check covers both. The full-screen button is
     * then refreshed from the new state.
     */
    @Override
    public void onPickerStateChange(PickerState state) {
        if (state == PickerState.CLOSING) {
            if (mVideoView != null) {
                mVideoView.setVisibility(View.INVISIBLE);
                mSurfaceView.setVisibility(View.INVISIBLE);
            }
        }
        mPickerState = state;
        setFullScreenButtonState(isFullScreen());
    }

    /**
     * Sets the icon and accessibility text to match isInFullScreenView and stores it in
     * mIsPortraitFullScreen. In landscape it only hides the button and leaves the flag unchanged.
     * It returns early if onViewCreated has not found the button yet.
     */
    private void setFullScreenButtonState(boolean isInFullScreenView) {
        if (mFullScreenButton == null) {
            return;
        }
        if (!ViewUtils.isPortraitMode()) {
            mFullScreenButton.setVisibility(View.INVISIBLE);
            return;
        }
        mIsPortraitFullScreen = isInFullScreenView;
        if (isInFullScreenView) {
            mFullScreenButton.setImageResource(R.drawable.ic_exit_fullscreen);
            mFullScreenButton.setContentDescription(getString(R.string.inline_camera_exit_full_screen));
        } else {
            mFullScreenButton.setImageResource(R.drawable.ic_fullscreen);
            mFullScreenButton.setContentDescription(getString(R.string.inline_camera_full_screen));
        }
        setFullScreenButtonVisibility(mViewMode);
    }

    /**
     * When an accept mode is entered, the center button pops and the decline button, and for video
     * also the play button, slide from the center button's position to their own. Portrait uses x
     * offsets and landscape y offsets, matching the row and column from setupButtonLayout. For
     * example, with the center button at x 500 and decline at x 300, decline starts 200 px to the
     * right and moves to 0 over 250 ms.
     */
    private void animateButtons() {
        float distanceX = mCameraCenterBtn.getX() - mDeclinePictureButtonView.getX();
        float distanceY = mCameraCenterBtn.getY() - mDeclinePictureButtonView.getY();
        switch (mViewMode) {
            // Capture, recording and replay modes have no entry animation.
            case PLAYING_VIDEO:
                break;
            case TAKING_PICTURE_OR_VIDEO:
            case TAKING_VIDEO:
                break;
            case ACCEPT_PICTURE:
            case ACCEPT_VIDEO:
                Animation animation = AnimationUtils.loadAnimation(getContext(),
                        com.sonyericsson.conversations.R.anim.fab_mode_scale);
                Animation moveAnimation;
                mCameraCenterBtn.startAnimation(animation);

                boolean portraitMode = ViewUtils.isPortraitMode();
                if (portraitMode) {
                    moveAnimation = new TranslateAnimation(distanceX, 0, 0, 0);
                } else {
                    moveAnimation = new TranslateAnimation(0, 0, distanceY, 0);
                }

                moveAnimation.setDuration(250);
                moveAnimation.setInterpolator(new DecelerateInterpolator());
                mDeclinePictureButtonView.startAnimation(moveAnimation);

                if (ViewMode.ACCEPT_VIDEO == mViewMode) {
                    Animation moveVideoPlayIconAnimation;
                    if (portraitMode) {
                        moveVideoPlayIconAnimation = new TranslateAnimation(
                                mCameraCenterBtn.getX() - mVideoPlayButton.getX(),
                                0,
                                0,
                                0);
                    } else {
                        moveVideoPlayIconAnimation = new TranslateAnimation(
                                0,
                                0,
                                mCameraCenterBtn.getY() - mVideoPlayButton.getY(),
                                0);
                    }
                    moveVideoPlayIconAnimation.setDuration(250);
                    moveVideoPlayIconAnimation.setInterpolator(new DecelerateInterpolator());
                    mVideoPlayButton.startAnimation(moveVideoPlayIconAnimation);
                }
                break;
            default:
                ErrorUtil.handleUnsupportedCase("Animation for MODE " + mViewMode + " non existing");
                break;
        }
    }

    /**
     * Chooses the icon, icon tint, content description and background tint for mViewMode: a check
     * mark while accepting or replaying, stop while recording, and the camera icon in capture
     * mode.
     */
    private void setCenterButtonMode() {
        int newImage = 0;
        int newColorRes = R.color.conversations_white_tint_color;
        int contentDescription = 0;
        int btnColor = 0;
        switch (mViewMode) {
            case PLAYING_VIDEO:
            case ACCEPT_VIDEO:
            case ACCEPT_PICTURE:
                newImage = R.drawable.ic_check;
                newColorRes = R.color.conversations_white_tint_color;
                contentDescription = R.string.inline_camera_accept_image;
                btnColor = R.color.conversation_camera_accept_color;
                break;
            case TAKING_VIDEO:
                newImage = R.drawable.ic_stop;
                newColorRes = R.color.conversations_white_tint_color;
                contentDescription = R.string.inline_camera_record_video;
                btnColor = R.color.inline_video_record_mode_color;
                break;
            case TAKING_PICTURE_OR_VIDEO:
                newImage = R.drawable.ic_inline_camera;
                newColorRes = R.color.conversation_camera_take_image;
                contentDescription = R.string.inline_camera_take_image;
                btnColor = R.color.conversations_white_tint_color;
                break;
            default:
                ErrorUtil.handleUnsupportedCase("Center button cannot be setup for mode " + mViewMode);
                newColorRes = 0;
                break;
        }

        Context context = getContext();
        Drawable drawable = context.getDrawable(newImage);
        if (drawable == null) {
            return;
        }
        // mutate gives this drawable its own state, so the tint does not spread to other users of
        // the same resource.
        drawable.mutate().setTint(context.getColor(newColorRes));
        mCameraCenterBtn.setImageDrawable(drawable);
        mCameraCenterBtn.setBackgroundTintList(
                ColorStateList.valueOf(context.getColor(btnColor)));
        mCameraCenterBtn.setContentDescription(context.getString(contentDescription));
    }

    /**
     * Shows or hides the three overlay controls together, and always re-enables the center and
     * record buttons. It returns the previous flag.
     */
    private boolean setShowVideoControls(boolean showControls) {
        final boolean wasAlreadyShowinVideoControls = mShowVideoControls;
        mShowVideoControls = showControls;
        int visibility = mShowVideoControls ? View.VISIBLE : View.INVISIBLE;
        mDeclinePictureButtonView.setVisibility(visibility);
        mVideoPlayButton.setVisibility(visibility);
        mCameraCenterBtn.setVisibility(visibility);
        mCameraCenterBtn.setEnabled(true);
        mRecordVideoButton.setEnabled(true);

        return wasAlreadyShowinVideoControls;
    }

    /**
     * OPENING_FULLSCREEN counts as full screen, so the button flips when the opening starts; a
     * null state counts as not full screen.
     */
    private boolean isFullScreen() {
        return mPickerState != null && (mPickerState == PickerState.OPENING_FULLSCREEN
                || mPickerState == PickerState.FULLSCREEN);
    }

    /**
     * Update the layout for the current mode.
     * @param newViewMode The mode used to select UI layout.
     */
    private void setupCameraViews(ViewMode newViewMode) {
        // Asking for the current mode does nothing, so animations, orientation locks and listener
        // changes are not repeated.
        if (newViewMode == mViewMode) {
            return;
        }
        switch (newViewMode) {
            // Locks orientation while recording. The accept and capture branches post an unlock,
            // and PLAYING_VIDEO leaves it as it was.
            case TAKING_VIDEO:
                mCameraCenterBtn.setVisibility(View.VISIBLE);
                mCameraCenterBtn.setEnabled(true);
                mRecordProgress.setVisibility(View.VISIBLE);

                mSwapCameraButtonView.setVisibility(View.INVISIBLE);
                mDeclinePictureButtonView.setVisibility(View.INVISIBLE);
                mRecordVideoButton.setVisibility(View.INVISIBLE);
                mFullScreenButton.setVisibility(View.INVISIBLE);

                ViewUtils.lockOrientation(getActivity());
                break;

            // Hides every control for replay. onClick calls this before mVideoView.start, so
            // isPlaying is false here and the play icon is set; onClick then replaces it with the
            // stop icon.
            case PLAYING_VIDEO:
                mVideoView.setVisibility(View.VISIBLE);
                mSwapCameraButtonView.setVisibility(View.INVISIBLE);
                mDeclinePictureButtonView.setVisibility(View.INVISIBLE);
                mDeclinePictureButtonView.setEnabled(true);
                mCameraCenterBtn.setVisibility(View.INVISIBLE);
                mRecordVideoButton.setVisibility(View.INVISIBLE);
                mVideoPlayButton.setVisibility(View.INVISIBLE);
                mFullScreenButton.setVisibility(View.INVISIBLE);

                setShowVideoControls(false);
                mVideoPlayButton.setImageDrawable(getContext().getDrawable(
                        mVideoView.isPlaying() ? R.drawable.ic_stop : R.drawable.ic_play));
                break;

            case ACCEPT_VIDEO:
                // Clears any bitmap left from an earlier picture preview before the view is shown.
                mPreviewPictureAcceptImageView.setImageBitmap(null);
                mPreviewPictureAcceptImageView.setVisibility(View.VISIBLE);
                mDeclinePictureButtonView.setVisibility(View.VISIBLE);
                mDeclinePictureButtonView.setEnabled(true);
                mCameraCenterBtn.setVisibility(View.VISIBLE);
                mCameraCenterBtn.setEnabled(true);
                mVideoPlayButton.setVisibility(View.VISIBLE);
                mVideoPlayButton.setEnabled(true);
                mVideoView.setVisibility(View.VISIBLE);

                mSwapCameraButtonView.setVisibility(View.INVISIBLE);
                mRecordVideoButton.setVisibility(View.INVISIBLE);
                mRecordProgress.setVisibility(View.INVISIBLE);
                mFullScreenButton.setVisibility(View.INVISIBLE);

                unlockOrientation();
                break;

            case ACCEPT_PICTURE:
                mDeclinePictureButtonView.setVisibility(View.VISIBLE);
                mDeclinePictureButtonView.setEnabled(true);
                mCameraCenterBtn.setVisibility(View.VISIBLE);
                mCameraCenterBtn.setEnabled(true);

                mSwapCameraButtonView.setVisibility(View.INVISIBLE);
                mRecordVideoButton.setVisibility(View.INVISIBLE);
                mRecordProgress.setVisibility(View.INVISIBLE);
                mFullScreenButton.setVisibility(View.INVISIBLE);

                unlockOrientation();
                break;

            // setFullScreenButtonState also calls setFullScreenButtonVisibility, but with the old
            // mViewMode, so the second call applies the new mode.
            case TAKING_PICTURE_OR_VIDEO:
                mSwapCameraButtonView.setVisibility(View.VISIBLE);
                mCameraCenterBtn.setVisibility(View.VISIBLE);
                mRecordVideoButton.setVisibility(View.VISIBLE);
                setFullScreenButtonState(this.isFullScreen());
                setFullScreenButtonVisibility(newViewMode);

                mDeclinePictureButtonView.setVisibility(View.INVISIBLE);
                mPreviewPictureAcceptImageView.setVisibility(View.INVISIBLE);
                mVideoPlayButton.setVisibility(View.INVISIBLE);
                mVideoView.setVisibility(View.INVISIBLE);
                mRecordProgress.setVisibility(View.INVISIBLE);
                unlockOrientation();
                break;

            default:
                ErrorUtil.handleUnsupportedCase("Camera view mode not found for layout");
                break;
        }
        // PLAYING_VIDEO and ACCEPT_VIDEO both use the check icon, so returning from replay neither
        // redraws the center button nor replays the slide-in animation.
        if (mViewMode == ViewMode.PLAYING_VIDEO && newViewMode == ViewMode.ACCEPT_VIDEO) {
            mViewMode = newViewMode;
        } else {
            mViewMode = newViewMode;
            setCenterButtonMode();
            // Run after mViewMode is updated
            animateButtons();
        }

        // The orientation listener is only active while taking picture or video.
        if (mOrientationEventListener != null) {
            if (mViewMode == ViewMode.TAKING_PICTURE_OR_VIDEO) {
                mOrientationEventListener.enable();
            } else {
                mOrientationEventListener.disable();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (mPickerState == null || mPickerState == PickerState.CLOSED || mPickerState == PickerState.CLOSING) {
            // Event is not relevant anymore since Close animation has been launched
            return;
        }
        switch (view.getId()) {
            // Forces the picker to full screen and disables the buttons. setupCameraViews
            // re-enables the center button when onVideoRecordingStarted switches to TAKING_VIDEO.
            case R.id.camera_video_record_button:
                setCameraButtons(false);
                if (!isFullScreen()) {
                    mCallback.setFullScreen(true);
                }
                InlineCameraController.getInstance().recordVideo(
                        mAttachmentTarget.getCurrentRemainingSize(),
                        mAttachmentTarget.isComposingImMessage());
                return;

            // The buttons stay disabled, and mCameraToggleReady false, until onCaptureCompleted
            // reports the next completed capture request.
            case R.id.camera_swap_button:
                setCameraButtons(false);
                mCameraToggleReady = false;
                InlineCameraController.getInstance().cameraSwap();
                return;

            case R.id.camera_center_btn:
                setCameraButtons(false);
                switch (mViewMode) {
                    case TAKING_PICTURE_OR_VIDEO:
                        mSwapCameraButtonView.setVisibility(View.GONE);
                        // Passes the preview frame's current pixel size; results come back through
                        // the onImageCapture callbacks.
                        InlineCameraController.getInstance().captureImage(mViewFrameLayout.getWidth(),
                                mViewFrameLayout.getHeight());
                        return;

                    case ACCEPT_PICTURE:
                        // A null draft means no destination Uri was set, so the UI falls back to
                        // capture mode with the buttons enabled.
                        if (mUriDraftPicture != null) {
                            // Recorded so that onPause deletes the unused video draft rather than
                            // this picture.
                            mImageAccepted = true;
                            mCallback.attachImage(mUriDraftPicture);
                            return;
                        }
                        // Something has gone wrong, reset back...
                        setupCameraViews(ViewMode.TAKING_PICTURE_OR_VIDEO);
                        setCameraButtons(true);
                        return;

                    case ACCEPT_VIDEO:
                    case PLAYING_VIDEO:
                        if (mUriDraftVideo != null) {
                            // Recorded so that onPause deletes the image draft rather than this
                            // video.
                            videoAccepted = true;
                            mCallback.attachVideo(mUriDraftVideo);
                            return;
                        }
                        // Something has gone wrong, reset back...
                        setupCameraViews(ViewMode.TAKING_PICTURE_OR_VIDEO);
                        setCameraButtons(true);
                        return;

                    case TAKING_VIDEO:
                        // Stopping ends in onVideoRecordingCompleted, which either moves to
                        // ACCEPT_VIDEO or resets the session.
                        mSwapCameraButtonView.setVisibility(View.GONE);
                        InlineCameraController.getInstance().stopVideo();
                        return;

                    default:
                        mCameraCenterBtn.setEnabled(true);
                        ErrorUtil.handleUnsupportedCase("Center button cannot be clicked in " + mViewMode);
                }
                return;

            case R.id.decline_button:
                // Disabled at once, so a second tap is not handled during the cleanup; the accept
                // branches of setupCameraViews enable it again.
                mDeclinePictureButtonView.setEnabled(false);
                if (mViewMode == ViewMode.ACCEPT_PICTURE) {
                    // For a picture, the controller's own draft file is deleted, the repeating
                    // preview request resumes, and the renamed draft is cleaned up. For video, the
                    // video draft is cleaned up and a new image capture session is created.
                    InlineCameraController controller = InlineCameraController.getInstance();
                    if (controller.mUriDraftPicture != null) {
                        MediaUtil.deleteFileUri(controller.mUriDraftPicture);
                    }
                    InlineCameraController.getInstance().setRepeatingRequest();
                    InlineCameraController.getInstance().cleanupDraftMedia(mTempDraftImageUri);
                } else if (mViewMode == ViewMode.ACCEPT_VIDEO || mViewMode == ViewMode.PLAYING_VIDEO) {
                    InlineCameraController.getInstance().cleanupDraftMedia(mTempDraftVideoUri);
                    InlineCameraController.getInstance().createImageCaptureSession();
                }
                setupCameraViews(ViewMode.TAKING_PICTURE_OR_VIDEO);
                setCameraButtons(true);
                return;

            case R.id.play_button:
                // Stopping resets the preview, shows the play icon, returns to ACCEPT_VIDEO and
                // gives up focus. Starting switches to PLAYING_VIDEO first, then plays, raises the
                // surface's z-order, shows the controls with the stop icon and requests music
                // focus.
                if (mVideoView.isPlaying()) {
                    mVideoView.resetVideoPreview();
                    resetVideoPlayButton();
                    setupCameraViews(ViewMode.ACCEPT_VIDEO);
                    mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
                } else {
                    setupCameraViews(ViewMode.PLAYING_VIDEO);
                    mVideoView.start();
                    mVideoView.setZOrderMediaOverlay(true);
                    mVideoPlayButton.setImageDrawable(getContext().getDrawable(R.drawable.ic_stop));
                    setShowVideoControls(true);
                    requestAudioFocus(mAudioManager, mAudioFocusChangeListener);
                }
                return;

            case R.id.camera_fullscreen_button:
                // Only asks the host to change state; the button icon follows later, when
                // onPickerStateChange delivers the new state.
                mCallback.setFullScreen(!isFullScreen());
                break;

            case R.id.video_replay_surface:
                // A tap on the replay surface toggles the overlay controls.
                setShowVideoControls(!mShowVideoControls);
                return;

            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        InlineCameraController.getInstance().setupSurfaceView(mSurfaceView);
        setupButtonLayout();
    }

    /**
     * Renames a uri to a new file name located in the same directory.
     * @param uriToRename the source uri to be renames.
     * @param destUriFile the target uri file to be represented by the destination file.
     * @return true if the file could be renamed, false otherwise.
     */
    private static boolean renameUriToUriFilesInSameDirectory(Uri uriToRename, Uri destUriFile) {
        // Only the Uri paths are used, so both must be file paths. File.renameTo returns false
        // when it cannot move the file, and a missing source also gives false.
        File destFile = new File(destUriFile.getPath());
        File currentFile = new File(uriToRename.getPath());
        if (currentFile.exists()) {
            return currentFile.renameTo(destFile);
        }
        return false;
    }

    /**
     * Portrait puts the controls in a bottom row, with decline at the start of the center button
     * and play at its end. Landscape stacks them at the end edge, with decline below the center
     * button and play above it. Each branch removes the rules that the other branch adds, because
     * the params stay on the views across rotations.
     */
    private void setupButtonLayout() {
        RelativeLayout.LayoutParams cameraCenterLayoutParams = (RelativeLayout.LayoutParams) mCameraCenterBtn.getLayoutParams();
        FrameLayout.LayoutParams swapCameraLayoutParams = (FrameLayout.LayoutParams) mSwapCameraButtonView.getLayoutParams();
        FrameLayout.LayoutParams recordVideoLayoutParams = (FrameLayout.LayoutParams) mRecordVideoButton.getLayoutParams();
        RelativeLayout.LayoutParams declinePictureLayoutParams = (RelativeLayout.LayoutParams) mDeclinePictureButtonView.getLayoutParams();
        RelativeLayout.LayoutParams updatedVideoPlayLayoutParams = null;

        if (ViewUtils.isPortraitMode()) {
            // Restores the portrait full-screen state remembered from before a rotation before the
            // portrait rules are applied.
            resetPortraitScreenMode();
            swapCameraLayoutParams.gravity = Gravity.BOTTOM | Gravity.END;
            swapCameraLayoutParams.bottomMargin = 0;
            swapCameraLayoutParams.topMargin = 0;
            swapCameraLayoutParams.setMarginEnd(0);

            recordVideoLayoutParams.gravity = Gravity.BOTTOM | Gravity.START;

            cameraCenterLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            cameraCenterLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            cameraCenterLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
            cameraCenterLayoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
            cameraCenterLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            cameraCenterLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);


            declinePictureLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
            declinePictureLayoutParams.removeRule(RelativeLayout.BELOW);
            declinePictureLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            declinePictureLayoutParams.addRule(RelativeLayout.START_OF, R.id.camera_center_btn);
            declinePictureLayoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.decline_button_bottom_margin);
            int margin = getResources().getDimensionPixelSize(R.dimen.decline_button_start_margin);
            declinePictureLayoutParams.setMarginStart(margin);
            declinePictureLayoutParams.setMarginEnd(margin);

            // A copy, so swapping its rule leaves the decline button's params and margins
            // unchanged.
            updatedVideoPlayLayoutParams = new RelativeLayout.LayoutParams(declinePictureLayoutParams);
            updatedVideoPlayLayoutParams.removeRule(RelativeLayout.START_OF);
            updatedVideoPlayLayoutParams.addRule(RelativeLayout.END_OF, R.id.camera_center_btn);

            setFullScreenButtonVisibility(mViewMode);
        } else {
            swapCameraLayoutParams.gravity = Gravity.TOP | Gravity.END;
            swapCameraLayoutParams.bottomMargin = 0;
            swapCameraLayoutParams.setMarginEnd(0);
            swapCameraLayoutParams.topMargin = 0;

            recordVideoLayoutParams.gravity = Gravity.BOTTOM | Gravity.END;

            declinePictureLayoutParams.removeRule(RelativeLayout.START_OF);
            declinePictureLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            declinePictureLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
            declinePictureLayoutParams.addRule(RelativeLayout.BELOW, R.id.camera_center_btn);
            // Top and bottom margins get the same value, so decline sits evenly spaced below the
            // center button.
            declinePictureLayoutParams.bottomMargin = declinePictureLayoutParams.topMargin =
                    getResources().getDimensionPixelSize(R.dimen.decline_button_start_margin);

            int margin = getResources().getDimensionPixelSize(R.dimen.decline_button_end_margin);
            declinePictureLayoutParams.setMarginEnd(margin);
            declinePictureLayoutParams.setMarginStart(margin);

            cameraCenterLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            cameraCenterLayoutParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
            cameraCenterLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
            cameraCenterLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

            updatedVideoPlayLayoutParams = new RelativeLayout.LayoutParams(declinePictureLayoutParams);
            updatedVideoPlayLayoutParams.removeRule(RelativeLayout.BELOW);
            updatedVideoPlayLayoutParams.addRule(RelativeLayout.ABOVE, R.id.camera_center_btn);
        }

        mSwapCameraButtonView.setLayoutParams(swapCameraLayoutParams);
        mCameraCenterBtn.setLayoutParams(cameraCenterLayoutParams);
        mDeclinePictureButtonView.setLayoutParams(declinePictureLayoutParams);
        // The play button gets a new params object each time, built from the decline button's
        // params.
        mVideoPlayButton.setLayoutParams(updatedVideoPlayLayoutParams);
    }

    /**
     * Verify if the current displayed view is in not full screen portrait mode and reset it if necessary.
     */
    private void resetPortraitScreenMode() {
        // Skipped while recording or replaying, so the picker size is not changed under those
        // modes.
        switch (mViewMode) {
            case TAKING_VIDEO:
            case PLAYING_VIDEO:
                return;
        }

        // Verify if event changed full screen state
        if ((mPickerState == PickerState.FULLSCREEN && !mIsPortraitFullScreen)
                || (mPickerState == PickerState.OPENED && mIsPortraitFullScreen)) {
            mCallback.setFullScreen(mIsPortraitFullScreen);
        }
    }

    /**
     * To be called when capture request has been submitted successfully
     * Camera buttons which should be allowed to be used during preview
     * are enabled here.
     */
    @Override
    public void onCaptureCompleted() {
        // Two separate one-shot gates. The first completed request enables the buttons after
        // startup, and after a swap the next one re-enables them; the second gate also requires a
        // host activity.
        if (!mCameraIsGettingImages) {
            mCameraIsGettingImages = true;
            setCameraButtons(true);
        }
        if (!mCameraToggleReady && getActivity() != null) {
            mCameraToggleReady = true;
            setCameraButtons(true);
        }
    }

    @Override
    public void onCameraError(InlineCameraController.CameraErrorState cameraErrorState) {
        // Ignored once the fragment has no context.
        if (getContext() == null) {
            return;
        }
        switch (cameraErrorState) {
            // A too-short video returns to capture mode, enables the buttons and shows why.
            case ERROR_VIDEO_SIZE_TOO_SHORT:
                if (mViewMode != ViewMode.TAKING_PICTURE_OR_VIDEO) {
                    setupCameraViews(ViewMode.TAKING_PICTURE_OR_VIDEO);
                }
                setCameraButtons(true);
                ToastUtil.showLongToastAtBottom(getContext(), R.string.inline_camera_not_enough_size_to_record);
                break;
            case ERROR_RECORDING_VIDEO:
                // A recording error resets the whole session, then falls through so the generic
                // camera toast is shown as well, as it is for every other error.
                resetCameraViewSession();
            default:
                ToastUtil.showLongToastAtBottom(getContext(), R.string.inline_camera_no_camera_launch);
                break;
        }
    }

    @Override
    public void onImageCaptureStarted() {
        if (getContext() == null) {
            return;
        }
        // Enters ACCEPT_PICTURE with an empty, semi-transparent preview. setupCameraViews enabled
        // accept and decline, so they are disabled after it until onImageCaptureCompleted has a
        // file.
        setupCameraViews(ViewMode.ACCEPT_PICTURE);
        mPreviewPictureAcceptImageView.getBackground().setAlpha(getResources().getInteger(
                com.sonyericsson.conversations.R.integer.inline_camera_take_picture_semi_transparent_alpha));
        mPreviewPictureAcceptImageView.setImageBitmap(null);
        mPreviewPictureAcceptImageView.setVisibility(View.VISIBLE);
        mCameraCenterBtn.setEnabled(false);
        mDeclinePictureButtonView.setEnabled(false);
    }

    @Override
    public void onImageCaptureBitmapReady(Bitmap bitmap) {
        if (getContext() == null) {
            return;
        }
        // Once the bitmap is ready, the preview background becomes opaque and shows it.
        mPreviewPictureAcceptImageView.getBackground()
            .setAlpha(getResources().getInteger(com.sonyericsson.conversations.R.integer.inline_camera_take_picture_full_opaque_alpha));
        mPreviewPictureAcceptImageView.setImageBitmap(bitmap);
    }

    @Override
    public void onImageCaptureCompleted(Uri fileUri) {
        if (getContext() == null) {
            return;
        }
        // Without a file, the UI returns to capture mode with the buttons enabled.
        if (fileUri == null) {
            setupCameraViews(ViewMode.TAKING_PICTURE_OR_VIDEO);
            setCameraButtons(true);
            return;
        }
        // Start creating a new draft image for the attachmentTarget
        mUriDraftPicture = MediaUtil.getPhotoUri(getContext());

        if (mUriDraftPicture == null) {
            if (LogUtil.DEBUG_LOG) {
                LogUtil.d("Failed to attach image");
            }

            setupCameraViews(ViewMode.TAKING_PICTURE_OR_VIDEO);
            setCameraButtons(true);
            return;
        }

        // mTempDraftImageUri is set only if the rename succeeds; accept and decline are enabled in
        // both outcomes.
        if (renameUriToUriFilesInSameDirectory(fileUri, mUriDraftPicture)) {
            mTempDraftImageUri = mUriDraftPicture;
        }
        mCameraCenterBtn.setEnabled(true);
        mDeclinePictureButtonView.setEnabled(true);
    }

    @Override
    public void onVideoRecordingStarted(double maxRecordDuration) {
        if (getContext() == null) {
            return;
        }
        // Video is started
        // Another application might start playing music while recording video, so request audio focus.
        if (mAudioManager.isMusicActive()) {
            // No listener is passed, so focus changes during recording are not acted on.
            requestAudioFocus(mAudioManager, null);
        }
        setupCameraViews(ViewMode.TAKING_VIDEO);
        // Run the record progress animation over the maximum record duration
        mRecordProgress.mDuration = (int) (maxRecordDuration * 1000.0);
        mRecordProgress.mRecordStartTime = System.currentTimeMillis();
        mRecordProgress.mAnimation.setDuration(mRecordProgress.mDuration);
        mRecordProgress.mAnimation.setInterpolator(new LinearInterpolator());
        mRecordProgress.startAnimation(mRecordProgress.mAnimation);
    }

    @Override
    public void onVideoRecordingCompleted(Uri fileUri, String fileName) {
        if (getContext() == null) {
            return;
        }
        // A missing file, a missing draft Uri or a video the replay view cannot load each reset to
        // a fresh image session.
        if (fileUri == null) {
            resetCameraViewSession();
            return;
        }

        // The draft Uri is built from the recorder's file name, and the recording is moved there
        // before it is loaded for replay.
        mUriDraftVideo = MediaUtil.getVideoUri(fileName, getContext());
        if (mUriDraftVideo == null) {
            if (LogUtil.DEBUG_LOG) {
                LogUtil.d("Failed to attach video");
            }

            resetCameraViewSession();
            return;
        }

        if (renameUriToUriFilesInSameDirectory(fileUri, mUriDraftVideo)) {
            mTempDraftVideoUri = mUriDraftVideo;
        }

        if (!mVideoView.updateVideo(mUriDraftVideo)) {
            resetCameraViewSession();
            return;
        }

        // On success, progress and the play button are cleared and the UI enters ACCEPT_VIDEO.
        mRecordProgress.reset();
        resetVideoPlayButton();
        setupCameraViews(ViewMode.ACCEPT_VIDEO);

        new HeavyTask() {

            @Override
            public void onBackground() throws Exception {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(getContext(), mUriDraftVideo);
            }
        }.start();
    }

    private void resetVideoPlayButton() {
        // Shows the play icon and sets the button's progress fraction to 0.
        mVideoPlayButton.setImageDrawable(getContext().getDrawable(R.drawable.ic_play));
        mVideoPlayButton.setFraction(0);
    }

    /**
     * Sets the active state on all camera buttons.
     * @param enabled Whether the buttons should be enabled or not.
     */
    private void setCameraButtons(boolean enabled){
        // Covers the center, record, swap and full-screen buttons; decline and play are handled by
        // the mode code.
        mCameraCenterBtn.setEnabled(enabled);
        mRecordVideoButton.setEnabled(enabled);
        mSwapCameraButtonView.setEnabled(enabled);
        mFullScreenButton.setEnabled(enabled);
    }

    private void setFullScreenButtonVisibility(ViewMode mode) {
        // Visible only in portrait, outside multi-window mode and in capture mode; for example,
        // portrait split-screen hides it.
        if (ViewUtils.isPortraitMode() && !getActivity().isInMultiWindowMode()) {
            if (mode == ViewMode.TAKING_PICTURE_OR_VIDEO) {
                mFullScreenButton.setVisibility(View.VISIBLE);
            } else {
                mFullScreenButton.setVisibility(View.INVISIBLE);
            }
        } else {
            mFullScreenButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns from any video state to a live image preview. It clears progress and the play
     * button, cleans up draft media with a null Uri, creates a new image capture session, and
     * enters capture mode with the buttons enabled.
     */
    private void resetCameraViewSession() {
        mRecordProgress.reset();
        resetVideoPlayButton();
        InlineCameraController.getInstance().cleanupDraftMedia(null);
        InlineCameraController.getInstance().createImageCaptureSession();
        setupCameraViews(ViewMode.TAKING_PICTURE_OR_VIDEO);
        setCameraButtons(true);
    }

    private void unlockOrientation() {
        // Posted to the main looper, so it runs after the current mode change; by then the
        // activity may be gone, which the null check covers.
        ConversationsApp.getMainLooperHandler().post(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                ViewUtils.unlockOrientation(activity);
            }
        });
    }

    private static void requestAudioFocus(AudioManager audioManager, OnAudioFocusChangeListener audioFocusChangeListener) {
        // Requests lasting focus on the music stream; the result is not checked.
        audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Preview surface found in onViewCreated; it is passed to the controller on surface changes,
     * landscape flips and configuration changes.
     */
    SurfaceView mSurfaceView;

    /**
     * The first surfaceChanged passes the surface to the controller, the second opens the camera,
     * and later ones do nothing. The flags belong to this callback object, so they keep their
     * values for the fragment's whole lifetime.
     */
    private final SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {

        boolean mSurfaceViewInitializedOnce;
        boolean mCameraAlreadyInitializedOnce;

        @Override
        public void surfaceCreated(SurfaceHolder holder) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (!mSurfaceViewInitializedOnce) {
                InlineCameraController.getInstance().setupSurfaceView(mSurfaceView);
                mSurfaceViewInitializedOnce = true;
            } else {
                if (!mCameraAlreadyInitializedOnce) {
                    InlineCameraController.getInstance().openCamera();
                    mCameraAlreadyInitializedOnce = true;
                }
            }
        }
    };

    /**
     * When replay ends, the controls and ACCEPT_VIDEO are restored and focus is given up; progress
     * updates fill the play button.
     */
    private final InlineVideoView.VideoViewStatusCallBack mVideoPlayStatusListener = new InlineVideoView.VideoViewStatusCallBack() {
        @Override
        public void onCompletion() {
            setShowVideoControls(true);
            resetVideoPlayButton();
            setupCameraViews(ViewMode.ACCEPT_VIDEO);
            mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
        }

        @Override
        public void onProgress(int duration, int currentPosition) {
            // For example, position 1500 of 6000 ms gives 0.25. A duration of 0 gives Infinity or
            // NaN from float division instead of an exception.
            mVideoPlayButton.setFraction((float) currentPosition / (float) duration);
        }
    };

    @Override
    public boolean canSwipeDown() {
        // Returns false in every mode, including capture mode.
        return false;
    }

    /**
     * Capture mode leads to ACCEPT_PICTURE through a photo, or to TAKING_VIDEO and then
     * ACCEPT_VIDEO. The play button moves between ACCEPT_VIDEO and PLAYING_VIDEO, and decline
     * returns to TAKING_PICTURE_OR_VIDEO.
     */
    enum ViewMode {
        TAKING_PICTURE_OR_VIDEO,
        ACCEPT_PICTURE,
        TAKING_VIDEO,
        ACCEPT_VIDEO,
        PLAYING_VIDEO
    }

    /**
     * Implemented by the host of the picker. The attach methods receive the draft Uri, which
     * onPause does not delete for the accepted type.
     */
    public interface Callback {

        /**
         * Attach video to attachment target.
         * @param videoUri Temporary video path to use.
         */
        void attachVideo(Uri videoUri);

        /**
         * Attach image to the attachment target.
         * @param imageUri Temporary image path to use.
         */
        void attachImage(Uri imageUri);

        /**
         * Sets state of the picker to fullscreen.
         * @param fullscreen True if picker should be fullscreen.
         */
        void setFullScreen(boolean fullscreen);
    }
}
