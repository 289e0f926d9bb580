/*
 * Drives a camera2 device behind an inline preview: it picks the back or front camera, sizes the
 * SurfaceView, opens the device and runs either a still-capture session or a recording session.
 * init must run first to create the background thread and the sounds, and setupSurfaceView must
 * run before openCamera, since it sets the camera id, the preview size and the RenderScript YUV
 * input whose surface the capture session needs. Camera callbacks arrive on the background
 * handler, while the MediaCaptureCallback notifications it posts go to the main looper handler. A
 * still picture flows from captureImage into the YUV allocation and is then converted, rotated,
 * cropped and saved; video goes through helper runnables that prepare, start and stop the
 * recorder. A one-permit semaphore pairs each camera open with its completion or its close.
 */
package com.sonyericsson.conversations.ui.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaActionSound;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.ui.util.ViewUtils;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.util.MediaUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Handles camera operations for usage in inline mode
 */
public final class InlineCameraController {

    /**
     * Gates the debug logging here and in VideoRecordingPreparer.
     */
    static final boolean DEBUG = LogUtil.DEBUG_LOG;

    /**
     * Caps on the preview area in pixels: portrait caps x by the width and y by the height, and
     * landscape swaps the caps, so a 1440x3040 portrait display is treated as 1080x1920.
     */
    static int MAX_SCREEN_SIZE_WIDTH = 1080;
    static int MAX_SCREEN_SIZE_HEIGHT = 1920;

    /**
     * Maps Surface rotation constants to degrees for the rotation math in setUpCameraOutputs.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    /**
     * Receiver of capture events; cleanupCamera can clear it between a post and its run, so most
     * notifications check it for null first.
     */
    MediaCaptureCallback mCaptureCallback;

    SurfaceView mSurfaceView;

    /**
     * Set when the camera's CONTROL_AE_AVAILABLE_MODES holds the value contains looks for; it
     * turns on continuous autofocus in the preview and video requests and is never reset to false.
     */
    boolean mCameraAutoFocusModeAvailable;

    /**
     * One permit: openCamera takes it, and the device state callback or a failed open gives it
     * back; closeCamera holds it for the whole teardown, so closing never overlaps an open still
     * in progress.
     */
    private final Semaphore mCameraOpenCloseLock = new Semaphore(1);

    /**
     * Live camera objects; mCaptureSession holds whichever still or video session is current, and
     * mPreviewRequest holds the repeating request last built for it.
     */
    CameraDevice mCameraDevice;
    String mCameraId;
    CaptureRequest mPreviewRequest;
    CameraCaptureSession mCaptureSession;

    /**
     * Clockwise degrees from 0 to 359; applied to captured pictures and passed to the recorder as
     * its orientation hint.
     */
    int mRotation;

    /**
     * Layout size computed for the SurfaceView so that it matches the preview aspect ratio.
     */
    private int mSurfaceViewSizeX;
    private int mSurfaceViewSizeY;

    /**
     * Size of the visible frame; captured pictures are center-cropped to it.
     */
    int mViewFrameLayoutWidth;
    int mViewFrameLayoutHeight;

    boolean mFrontCamInUse;

    private CameraManager mCameraManager;

    /**
     * Recorder output sizes of the chosen camera, handed to MmsVideoRecorder.
     */
    Size[] mSupportedVideoSizes;

    /**
     * Camera output size used for the preview buffers and for the YUV allocation and its bitmap.
     */
    private Size mPreviewSize;

    /**
     * Set by VideoRecordingPreparer; cleared by releaseMediaRecorder or when the size limit is
     * rejected.
     */
    MmsVideoRecorder mMediaRecorder;
    /**
     * Draft files; closeCamera deletes the video draft if one is set, and otherwise the picture
     * draft.
     */
    Uri mUriDraftPicture;
    Uri mUriDraftVideo;

    /**
     * RenderScript pipeline that turns YUV camera frames into mBitmapOut; setupSurfaceView builds
     * it once and closeCamera destroys it.
     */
    private RenderScript mRenderScript;
    private ScriptIntrinsicYuvToRGB mYuvToRGBConverter;
    Allocation mAllocationIn;
    private Allocation mAllocationOut;
    private Bitmap mBitmapOut;
    /**
     * Created in init, loaded on the background thread and released in cleanup.
     */
    MediaActionSound mShutterSound;
    /**
     * Maximum recording length in seconds, copied from the recorder when recording starts.
     */
    double mMaxDurationLimit;

    /**
     * Thread for camera callbacks, capture results and recorder preparation; init creates it and
     * cleanup stops it.
     */
    Handler mBackgroundHandler;
    HandlerThread mBackgroundThread;

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 0);
        ORIENTATIONS.append(Surface.ROTATION_90, 90);
        ORIENTATIONS.append(Surface.ROTATION_180, 180);
        ORIENTATIONS.append(Surface.ROTATION_270, 270);
    }

    /**
     * Compares two {@code Size}s based on their areas.
     */
    static class CompareSizesByArea implements Serializable, Comparator<Size> {

        private static final long serialVersionUID = 752648994453776147L;

        private CompareSizesByArea() {

        }

        @Override
        public int compare(Size lhs, Size rhs) {
            // Widths and heights are multiplied as longs, so large areas cannot overflow int; for
            // 1920x1080 against 1280x720 the difference is 2073600 - 921600, which is positive, so
            // the result is 1.
            return Long.signum((long)lhs.getWidth() * lhs.getHeight() -
                    (long)rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * Callback that will be triggered on events
     */
    interface MediaCaptureCallback {
        /**
         * For a still capture these three arrive in the order started, bitmap ready, completed,
         * and the last one carries the saved file URI.
         */
        void onImageCaptureStarted();
        void onImageCaptureBitmapReady(Bitmap bitmap);
        void onImageCaptureCompleted(Uri uri);
        /**
         * Sent after each completed frame of the repeating preview or video request.
         */
        void onCaptureCompleted();

        /**
         * Receives the recording length limit in seconds.
         */
        void onVideoRecordingStarted(double maxDurationLimit);
        /**
         * Both arguments are null when stopping the recorder failed.
         */
        void onVideoRecordingCompleted(Uri videoUri, String extension);

        /**
         * When sent through handleCameraError, it is followed by cleanupCamera.
         */
        void onCameraError(CameraErrorState cameraError);
    }

    /**
     * Attached to every repeating request; for each finished frame it posts onCaptureCompleted to
     * the main thread.
     */
    private final CameraCaptureSession.CaptureCallback mRepeatingRequestCallback
            = new CameraCaptureSession.CaptureCallback() {

        @Override
        public void onCaptureProgressed(CameraCaptureSession session,
                                        CaptureRequest request,
                                        CaptureResult partialResult) {
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session,
                                       CaptureRequest request,
                                       TotalCaptureResult result) {
            ConversationsApp.getMainLooperHandler().post(
                    new Runnable() {
                        public void run() {
                            if (mCaptureCallback != null) {
                                mCaptureCallback.onCaptureCompleted();
                            }
                        }
            });
        }
    };

    /**
     * Instance holder class for synchronized {@link #getInstance()}
     */
    static final class CameraControllerHolder {
        /**
         * Created when the holder class is first initialized on the first getInstance call; the
         * JVM runs that initialization once and thread-safely.
         */
        private static final InlineCameraController INSTANCE = new InlineCameraController();
    }

    /**
     * Private constructor to follow singleton pattern
     */
    private InlineCameraController() {
    }

    synchronized static InlineCameraController getInstance() {
        return CameraControllerHolder.INSTANCE;
    }

    /**
     * Starts the background thread the camera works on and loads the camera sounds
     */
    final void init() {
        // Repeat calls reuse the running thread and the loaded sounds; the thread must exist
        // before the preloader is posted to its handler.
        if (mBackgroundThread == null) {
            mBackgroundThread = new HandlerThread("InlineCameraBackground");
            mBackgroundThread.start();
            mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        }
        if (mShutterSound == null) {
            mShutterSound = new MediaActionSound();
            // recordVideo, captureImage and stopVideo play sounds on this object without a null
            // check, so they depend on init having run.
            mBackgroundHandler.post(new CameraSoundsPreloader(this));
        }
    }

    /**
     * Closes the camera, stops the background thread and releases the sounds
     */
    final void cleanup() {
        // The camera is closed first, while the background thread is still alive.
        cleanupCamera();
        if (mBackgroundThread != null) {
            // quitSafely lets messages already queued run before the looper ends, and join waits
            // for that; if the wait is interrupted, the fields are still cleared.
            mBackgroundThread.quitSafely();
            try {
                mBackgroundThread.join();
            } catch (InterruptedException e) {
                LogUtil.e("Interrupted while stopping the camera thread");
            }
            mBackgroundThread = null;
            mBackgroundHandler = null;
        }
        if (mShutterSound != null) {
            mShutterSound.release();
            mShutterSound = null;
        }
    }

    final void setCaptureCallback(MediaCaptureCallback callback) {
        mCaptureCallback = callback;
    }

    /**
     * Prepares the recorder and starts recording video on the background thread
     * @param videoSizeLimit the largest video in bytes
     * @param isImMessage whether the video is for a chat message
     */
    final void recordVideo(int videoSizeLimit, boolean isImMessage) {
        // Requires init to have run, since the sound and the background handler are used
        // unguarded.
        mShutterSound.play(MediaActionSound.START_VIDEO_RECORDING);
        // The still capture session is replaced by one that also feeds the recorder
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        // The recorder is created and prepared on the background thread, which ends by opening the
        // video session that starts recording.
        mBackgroundHandler.post(new VideoRecordingPreparer(this, isImMessage, videoSizeLimit));
    }

    /**
     * Switches between the back and the front camera
     */
    final void cameraSwap() {
        SurfaceView surfaceView = mSurfaceView;
        if (surfaceView == null) {
            return;
        }
        // The camera must close before setupSurfaceView, because closeCamera destroys the
        // RenderScript objects and setupSurfaceView only rebuilds them when they are gone; with
        // the flag flipped, setUpCameraOutputs picks the other-facing camera and recomputes the
        // rotation and the preview size.
        closeCamera();
        mFrontCamInUse = !mFrontCamInUse;
        setupSurfaceView(surfaceView);
        openCamera();
    }

    /**
     * Takes a picture from the camera stream; it is cropped to the given size of the frame shown
     * @param width the width of the frame layout
     * @param height the height of the frame layout
     */
    final void captureImage(int width, int height) {
        // Stored for the buffer listener, which crops the picture to this size.
        mViewFrameLayoutWidth = width;
        mViewFrameLayoutHeight = height;
        mUriDraftPicture = MediaUtil.getPhotoUri("draft_picture", ConversationsApp.getAppContext());
        mShutterSound.play(MediaActionSound.SHUTTER_CLICK);
        try {
            CaptureRequest.Builder builder =
                    mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // Targets only the YUV allocation's surface, so the frame goes to
            // mOnBufferAvailableListener rather than to the preview.
            builder.addTarget(mAllocationIn.getSurface());
            // The preview stays on the taken picture until it is declined or accepted
            mCaptureSession.stopRepeating();
            // No capture callback is passed; the result is handled when the allocation receives
            // its buffer.
            mCaptureSession.capture(builder.build(), null, mBackgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            LogUtil.e("Unable to take picture", e);
            handleCameraError(CameraErrorState.ERROR_TAKING_PICTURE);
        }
    }

    /**
     * Opens the active camera
     */
    final void openCamera() {
        // Returns without touching the lock when there is no activity or no camera permission.
        final Activity activity = ViewUtils.getActivity(mSurfaceView);
        if (activity == null) {
            return;
        }

        mCameraManager = (CameraManager)activity.getSystemService(Context.CAMERA_SERVICE);

        if (activity.checkSelfPermission(Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            return;
        }

        try {
            // Waits up to 2.5 seconds for a close or an earlier open to finish; a timeout is
            // reported as an opening error.
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new InterruptedException(
                        "Time out waiting to lock camera opening.");
            }
            try {
                // The permit stays held until mStateCallback runs on the background thread; if
                // this call throws, the permit is released here before the exception is rethrown
                // to the outer handler.
                mCameraManager.openCamera(mCameraId, mStateCallback, mBackgroundHandler);
            } catch (CameraAccessException | SecurityException e) {
                mCameraOpenCloseLock.release();
                throw e;
            }
        } catch (CameraAccessException | SecurityException | InterruptedException e) {
            LogUtil.e("Failed to open camera :" + e);
            handleCameraError(CameraErrorState.ERROR_OPENING_CAMERA);
        }
    }

    /**
     * Besides closing, it drops the view, manager, callback and preview request, so notifications
     * posted later find no callback and createImageCaptureSession returns early.
     */
    final void cleanupCamera() {
        closeCamera();
        mSurfaceView = null;
        mCameraManager = null;
        mCaptureCallback = null;
        mPreviewRequest = null;
    }

    /**
     * Closes the active camera
     */
    final void closeCamera() {
        try {
            // Only one draft is deleted per call; the video draft wins if both are set.
            if (mUriDraftVideo != null) {
                MediaUtil.deleteFileUri(mUriDraftVideo);
            } else if (mUriDraftPicture != null) {
                MediaUtil.deleteFileUri(mUriDraftPicture);
            }

            // Blocks until any open in progress has reached its state callback.
            mCameraOpenCloseLock.acquire();
            if (null != mCaptureSession) {
                mCaptureSession.close();
                mCaptureSession = null;
            }
            if (null != mCameraDevice) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
            // The recorder and the RenderScript buffers are freed after the session and the device
            // are closed, so the camera no longer targets their surfaces.
            releaseMediaRecorder();

            if (mRenderScript != null) {
                mRenderScript.destroy();
                mRenderScript = null;
            }

            if (mAllocationIn != null) {
                mAllocationIn.destroy();
                mAllocationIn = null;
            }

            if (mAllocationOut != null) {
                mAllocationOut.destroy();
                mAllocationOut = null;
            }

            // mBitmapOut backs mAllocationOut, so it is recycled only after that allocation is
            // destroyed.
            if (mBitmapOut != null) {
                mBitmapOut.recycle();
                mBitmapOut = null;
            }

            if (mYuvToRGBConverter != null) {
                mYuvToRGBConverter.destroy();
                mYuvToRGBConverter = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            mCameraOpenCloseLock.release();
        }
    }

    /**
     * clean up after camera error and notify the callback
     * @param errorState The error state to notify the callback
     */
    final void handleCameraError(final CameraErrorState errorState) {
        // Runs on the main thread and notifies the callback before cleanupCamera, because
        // cleanupCamera clears mCaptureCallback.
        ConversationsApp.getMainLooperHandler().post(
                new Runnable() {
                    public void run() {
                        if (mCaptureCallback != null) {
                            mCaptureCallback.onCameraError(errorState);
                        }
                        cleanupCamera();
                    }
        });
    }

    /**
     * Runs on the background handler passed to openCamera; each of the three outcomes returns the
     * semaphore permit taken there.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {

        @Override
        public final void onOpened(CameraDevice cameraDevice) {
            mCameraOpenCloseLock.release();
            mCameraDevice = cameraDevice;
            // The image session uses mAllocationIn and mSurfaceView, which setupSurfaceView set
            // up.
            createImageCaptureSession();
        }

        @Override
        public final void onDisconnected(CameraDevice cameraDevice) {
            mCameraOpenCloseLock.release();
            // A disconnect tears everything down without notifying the callback.
            cleanupCamera();
        }

        @Override
        public final void onError(CameraDevice cameraDevice, int error) {
            LogUtil.e("Camera encountered an error: " + error);
            mCameraOpenCloseLock.release();
            handleCameraError(CameraErrorState.ERROR_OPENING_CAMERA);
        }

    };

    /**
     * Chooses the active camera and perform preparations.
     * @param activity the concerned activity
     * @param windowManager The windowManager to get display info from
     * @return <code>true</code> if successfully chose and setup camera
     */
    private boolean setUpCameraOutputs(Activity activity, WindowManager windowManager) {
        // Takes the first camera that matches the requested facing, and a camera without a
        // LENS_FACING value matches either way; for that camera it computes the rotation, preview
        // size and SurfaceView size and stores the camera id.
        CameraManager manager = (CameraManager)activity.getSystemService(Context.CAMERA_SERVICE);
        int width;
        int height;
        Point realDisplaySize = new Point();
        MediaUtil.getRealSize(activity.getApplicationContext(), realDisplaySize);
        try {
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics
                        = manager.getCameraCharacteristics(cameraId);

                Integer cameraDirection = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (mFrontCamInUse) {
                    if (cameraDirection != null &&
                            cameraDirection != CameraCharacteristics.LENS_FACING_FRONT) {
                        continue;
                    }
                } else {
                    if (cameraDirection != null &&
                            cameraDirection == CameraCharacteristics.LENS_FACING_FRONT) {
                        continue;
                    }
                }

                // The larger cap goes to the longer axis of the current orientation.
                if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                    width = Integer.min(realDisplaySize.x, MAX_SCREEN_SIZE_WIDTH);
                    height = Integer.min(realDisplaySize.y, MAX_SCREEN_SIZE_HEIGHT);
                } else {
                    width = Integer.min(realDisplaySize.x, MAX_SCREEN_SIZE_HEIGHT);
                    height = Integer.min(realDisplaySize.y, MAX_SCREEN_SIZE_WIDTH);
                }
                if (DEBUG) {
                    LogUtil.d("setUpCameraOutputs width/height : " + width + " / " + height);
                }

                StreamConfigurationMap map = characteristics.get(
                        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                int sensorOrientation = characteristics.get(
                        CameraCharacteristics.SENSOR_ORIENTATION);
                if (mSurfaceView != null) {
                    int deviceRotation = windowManager.getDefaultDisplay().getRotation();
                    int displayRotation = ORIENTATIONS.get(deviceRotation);
                    // Back camera subtracts the display rotation, e.g. sensor 90 at ROTATION_90
                    // gives (90 - 90 + 360) % 360 = 0; front camera adds it, e.g. sensor 270 at
                    // ROTATION_90 gives (270 + 90) % 360 = 0.
                    if (mFrontCamInUse) {
                        mRotation = (sensorOrientation + displayRotation) % 360;
                    } else {
                        mRotation = (sensorOrientation - displayRotation + 360) % 360;
                    }
                }

                // These are the sizes the camera can stream to a SurfaceHolder; if there are none,
                // no preview is possible and an opening error is reported.
                Size[] outputSizes = map.getOutputSizes(SurfaceHolder.class);
                if (outputSizes == null || outputSizes.length == 0) {
                    handleCameraError(CameraErrorState.ERROR_OPENING_CAMERA);
                    return false;
                }
                mSupportedVideoSizes = map.getOutputSizes(MediaRecorder.class);

                // The longer side is passed as width, so a 1080x1920 portrait area looks for sizes
                // whose width is at least 1920 with a 16:9 ratio.
                if (width > height) {
                    mPreviewSize = chooseOptimalSize(outputSizes, width, height);
                } else {
                    mPreviewSize = chooseOptimalSize(outputSizes, height, width);
                }

                // Ratio of the long side to the short side, always at least 1.
                float aspectRatio;
                if (mPreviewSize.getWidth() > mPreviewSize.getHeight()) {
                    aspectRatio = (float)mPreviewSize.getWidth() / mPreviewSize.getHeight();
                } else {
                    aspectRatio = (float)mPreviewSize.getHeight() / mPreviewSize.getWidth();
                }
                // Keeps the short side and stretches the long side to the preview ratio, rounded
                // to nearest: with width 1080 and a 1440x1080 preview, height = (int)(1080 *
                // 1.3333 + 0.5) = 1440.
                if (width < height) {
                    height = (int)((width * aspectRatio) + 0.5f);
                } else {
                    width = (int)((height * aspectRatio) + 0.5f);
                }
                mSurfaceViewSizeX = width;
                mSurfaceViewSizeY = height;

                int[] availableAeModes = characteristics.get(
                        CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
                // A null mode array leaves the flag unchanged.
                if (contains(availableAeModes)) {
                    mCameraAutoFocusModeAvailable = true;
                }
                mCameraId = cameraId;
                return true;
            }
        } catch (CameraAccessException | NullPointerException e) {
            // Missing camera characteristics show up as a NullPointerException
            LogUtil.e("Failed to get camera id: " + e.getMessage());
            handleCameraError(CameraErrorState.ERROR_OPENING_CAMERA);
        }
        // Reached when no camera matches the requested facing, or after an error; the caller then
        // skips the layout and RenderScript setup.
        return false;
    }

    /**
     * Returns true only when the array holds the one value it checks for; false for a null array
     * or when the value is absent.
     */
    private static boolean contains(int[] modes) {
        if (modes == null) {
            return false;
        }
        for (int i : modes) {
            if (i == 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the camera session for image capture
     */
    final void createImageCaptureSession() {
        try {
            // Returns when cleanupCamera has already cleared the view.
            if (mSurfaceView == null) {
                return;
            }
            Surface previewSurface = mSurfaceView.getHolder().getSurface();
            final CaptureRequest.Builder previewRequestBuilder = mCameraDevice
                    .createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(previewSurface);

            // Both the preview surface and the still-capture target must be session outputs, since
            // captureImage later sends requests to the allocation surface within this same
            // session.
            List<Surface> surfaces = Arrays.asList(mAllocationIn.getSurface(), previewSurface);

            mCameraDevice.createCaptureSession(surfaces,
                    new CameraCaptureSession.StateCallback() {

                        @Override
                        public final void onConfigured(CameraCaptureSession session) {
                            // The camera is already closed
                            if (mCameraDevice == null) {
                                return;
                            }

                            mCaptureSession = session;
                            try {
                                if (mCameraAutoFocusModeAvailable) {
                                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                }

                                mPreviewRequest = previewRequestBuilder.build();

                                // Starts the live preview; the repeating request targets only the
                                // preview surface.
                                setRepeatingRequest();
                            } catch (final IllegalStateException e) {
                                LogUtil.e("IllegalStateException: " + e.getMessage());
                                handleCameraError(CameraErrorState.ERROR_OPENING_CAMERA);
                            } catch (final IllegalArgumentException e) {
                                LogUtil.e("IllegalArgumentException: " + e.getMessage());
                                // getInputSurface returns null for a session made with
                                // createCaptureSession, so this path posts a full camera restart
                                // to the main thread.
                                Surface imageReader = session.getInputSurface();
                                if (imageReader == null || !imageReader.isValid()) {
                                    ConversationsApp.getMainLooperHandler().post(
                                            new Runnable() {
                                                public void run() {
                                                    SurfaceView surfaceView = mSurfaceView;
                                                    if (surfaceView == null) {
                                                        return;
                                                    }
                                                    // Same close, set up and reopen sequence as
                                                    // cameraSwap, without changing the facing.
                                                    closeCamera();
                                                    setupSurfaceView(surfaceView);
                                                    openCamera();
                                                }
                                    });
                                }
                            }
                        }

                        @Override
                        public final void onConfigureFailed(CameraCaptureSession session) {
                            // A failed configuration is only logged; the callback gets no error.
                            LogUtil.w("Capture session configure error");
                        }
                    }, mBackgroundHandler);
        } catch (CameraAccessException | IllegalArgumentException | IllegalStateException |
                UnsupportedOperationException e) {
            handleCameraError(CameraErrorState.ERROR_OPENING_CAMERA);
        }
    }

    /**
     * Fires when a still-capture frame lands in mAllocationIn; it converts, mirrors and rotates,
     * crops and saves the picture, posting each step's result to the main thread.
     */
    private final Allocation.OnBufferAvailableListener mOnBufferAvailableListener =
            new Allocation.OnBufferAvailableListener() {

                @Override
                public final void onBufferAvailable(final Allocation a) {
                    ConversationsApp.getMainLooperHandler().post(
                            new Runnable() {
                                public void run() {
                                    if (mCaptureCallback != null) {
                                        mCaptureCallback.onImageCaptureStarted();
                                    }
                                }
                    });
                    // ioReceive makes the newest buffer the allocation's content; the converter
                    // then writes RGBA into mAllocationOut, which is copied into mBitmapOut.
                    a.ioReceive();
                    mYuvToRGBConverter.forEach(mAllocationOut);
                    mAllocationOut.copyTo(mBitmapOut);

                    Matrix matrix = new Matrix();
                    // Front-camera pictures are flipped horizontally, and every picture is turned
                    // by mRotation around its center.
                    if (mFrontCamInUse) {
                        matrix.preScale(-1, 1);
                    }
                    matrix.preRotate(mRotation, mBitmapOut.getWidth() / 2f,
                            mBitmapOut.getHeight() / 2f);

                    Bitmap rotated = Bitmap.createBitmap(mBitmapOut, 0, 0,
                                                         mBitmapOut.getWidth(),
                                                         mBitmapOut.getHeight(),
                                                         matrix,
                                                         true);

                    // Center crop to the frame size: a 1080x1440 rotated picture in a 1080x1080
                    // frame starts at x = 0 and y = (1440 - 1080) / 2 = 180; the frame must fit
                    // inside the rotated picture, because createBitmap rejects a negative offset
                    // or an area past the edge.
                    final Bitmap bitmap = Bitmap.createBitmap(
                            rotated, (rotated.getWidth() - mViewFrameLayoutWidth) / 2,
                            (rotated.getHeight() - mViewFrameLayoutHeight) / 2,
                            mViewFrameLayoutWidth,
                            mViewFrameLayoutHeight);

                    // Make sure we free available memory asap
                    rotated.recycle();

                    // The bitmap is handed over before the file write, so the UI can show it
                    // without waiting for the save.
                    ConversationsApp.getMainLooperHandler().post(
                        new Runnable() {
                            public void run() {
                                if (mCaptureCallback != null) {
                                    mCaptureCallback.onImageCaptureBitmapReady(bitmap);
                                }
                            }
                    });
                    // Saving runs on this listener's thread; the returned URI replaces the draft
                    // URI and is read when the next post runs.
                    mUriDraftPicture = MediaUtil.saveBitmapToFile(bitmap, mUriDraftPicture);
                    ConversationsApp.getMainLooperHandler().post(
                            new Runnable() {
                                public void run() {
                                    if (mCaptureCallback != null) {
                                        mCaptureCallback.onImageCaptureCompleted(mUriDraftPicture);
                                    }
                                }
                    });
                }
    };

    /**
     * Method to stop recording video and triggering the callback on completion
     */
    final void stopVideo() {
        // Does nothing unless a recorder exists.
        if (mMediaRecorder == null) {
            return;
        }
        mShutterSound.play(MediaActionSound.START_VIDEO_RECORDING);
        String contentType = null;
        Uri videoUri = null;
        try {
            // Undoes the keep-screen-on flag that RecordingStarter set.
            ViewUtils.getActivity(mSurfaceView.getContext()).getWindow()
                    .clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            mMediaRecorder.stop();
            // reset returns the recorder to its idle state before it is released.
            mMediaRecorder.reset();

            videoUri = mMediaRecorder.mTempVideoUri;
            contentType = mMediaRecorder.getContentExtension();
        } catch (RuntimeException e) {
            // A failed stop leaves videoUri and contentType null, and the callback receives those
            // nulls.
            LogUtil.e("RuntimeException when trying to stop video recording", e);
        } finally {
            // Runs either way: stops the repeating video request, releases the recorder and
            // notifies the callback directly on the calling thread.
            stopRepeating();
            releaseMediaRecorder();
            mCaptureCallback.onVideoRecordingCompleted(videoUri, contentType);
        }
    }

    /**
     * Releases and clears the video recorder if it exists
     */
    final void releaseMediaRecorder() {
        // Returns at once when no recorder exists, so repeat calls have no effect.
        if (mMediaRecorder == null) {
            return;
        }
        mMediaRecorder.release();
        mMediaRecorder = null;
    }

    /**
     * Chooses the smallest size at least as large as a minimum, with a specific aspect ratio.
     * If no size fulfills all critera, it returns the smallest size with the right aspect ratio.
     * If no such size is found it returns the very first.
     *
     * @param choices The list of sizes that the camera supports for the intended output class
     * @param width The minimum desired width or the width of the screen
     * @param height The minimum desired height or the height of the screen
     * @return The optimal {@code Size}, or the first size in the array if none found
     */
    private static Size chooseOptimalSize(Size[] choices, int width, int height) {
        List<Size> bigEnough = new ArrayList<>();
        for (Size option : choices) {
            if (DEBUG) {
                LogUtil.d("chooseOptimalSize found: " + option.getWidth() + " / " +
                        option.getHeight());
            }
            // The aspect test uses integer math: for a 1920x1080 request, 3840x2160 passes because
            // 3840 * 1080 / 1920 = 2160, while 1440x1080 fails with 810; width is a divisor and
            // must be non-zero.
            if (option.getHeight() == option.getWidth() * height / width &&
                    option.getWidth() >= width && option.getHeight() >= height) {
                if (DEBUG) {
                    LogUtil.d("chooseOptimalSize added: " + option.getWidth() + " / " +
                            option.getHeight());
                }
                bigEnough.add(option);
            }
        }

        if (bigEnough.isEmpty()) {
            for (Size option : choices) {
                // Did not fulfill all critera, add any size of correct aspect ratio
                if (DEBUG) {
                    LogUtil.d("chooseOptimalSize second run found: " + option.getWidth() + " / " +
                            option.getHeight());
                }
                // This second pass drops the minimum-size check.
                if (option.getHeight() == option.getWidth() * height / width) {
                    if (DEBUG) {
                        LogUtil.d("chooseOptimalSize Aspect correct added: " + option.getWidth() +
                                " / " + option.getHeight());
                    }
                    bigEnough.add(option);
                }
            }
        }

        // Picks the smallest area among the matches, e.g. 1920x1080 over 3840x2160; when nothing
        // matches it falls back to choices[0], so choices must be non-empty, which
        // setUpCameraOutputs ensures.
        if (!bigEnough.isEmpty()) {
            // Smallest of the candidate sizes
            return Collections.min(bigEnough, new CompareSizesByArea());
        } else {
            return choices[0];
        }
    }

    /**
     * Sets the SurfaceView to present the preview on
     * @param surfaceView the SurfaceView containing the preview
     */
    final void setupSurfaceView(SurfaceView surfaceView) {
        // Returns without any change when the view has no activity.
        final Activity activity = ViewUtils.getActivity(surfaceView.getContext());
        if (activity == null) {
            return;
        }

        // Stored before setUpCameraOutputs, which reads it for orientation and rotation.
        mSurfaceView = surfaceView;

        WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        if (!setUpCameraOutputs(activity, windowManager)) {
            return;
        }
        if (DEBUG) {
            LogUtil.d("Set SurfaceView : " + mSurfaceViewSizeX + " / " + mSurfaceViewSizeY);
        }

        // Centered layout at the computed size; the holder's fixed size makes the preview buffers
        // match the camera output size.
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(mSurfaceViewSizeX, mSurfaceViewSizeY, Gravity.CENTER);
        mSurfaceView.setLayoutParams(params);
        mSurfaceView.getHolder().setFixedSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());

        // Built only when absent, so the pipeline keeps the size of the first setup until
        // closeCamera destroys it.
        if (mRenderScript == null) {
            mRenderScript = RenderScript.create(
                    ConversationsApp.getAppContext());

            Type.Builder yuvTypeBuilder = new Type.Builder(
                    mRenderScript, Element.YUV(mRenderScript))
                    .setX(mPreviewSize.getWidth())
                    .setY(mPreviewSize.getHeight())
                    .setYuvFormat(ImageFormat.YUV_420_888);

            // USAGE_IO_INPUT gives the allocation a Surface the camera can write YUV frames into,
            // and the listener fires for each frame received.
            mAllocationIn = Allocation.createTyped(
                    mRenderScript, yuvTypeBuilder.create(),
                    Allocation.USAGE_IO_INPUT | Allocation.USAGE_SCRIPT);
            mAllocationIn.setOnBufferAvailableListener(mOnBufferAvailableListener);

            mBitmapOut = Bitmap.createBitmap(
                    mPreviewSize.getWidth(), mPreviewSize.getHeight(), Bitmap.Config.ARGB_8888);
            // The allocation is created from this bitmap, so the two share size and format and
            // copyTo can fill the bitmap directly.
            mAllocationOut = Allocation.createFromBitmap(mRenderScript, mBitmapOut);
            mYuvToRGBConverter = ScriptIntrinsicYuvToRGB.create(
                    mRenderScript, Element.RGBA_8888(mRenderScript));
            mYuvToRGBConverter.setInput(mAllocationIn);
        }
    }

    /**
     * Cleans up draft files if any
     * @param uri A specific draft file uri to clean up. null cleans up the draft video.
     */
    final void cleanupDraftMedia(Uri uri) {
        // A given URI is deleted; null means the current video draft, if there is one.
        if (uri != null) {
            MediaUtil.deleteFileUri(uri);
        } else {
            if (mUriDraftVideo != null) {
                MediaUtil.deleteFileUri(mUriDraftVideo);
            }
        }
    }

    final void setRepeatingRequest() {
        // Without a session there is nothing to restart.
        if (mCaptureSession == null) {
            return;
        }
        try {
            // Resends mPreviewRequest; after a video session that request also targets the
            // recorder surface.
            mCaptureSession.setRepeatingRequest(
                    mPreviewRequest, mRepeatingRequestCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            LogUtil.e("CameraAccessException: " + e.getMessage());
            handleCameraError(CameraErrorState.ERROR_SHOWING_PREVIEW);
        }
    }

    /**
     * Failures to stop are only logged.
     */
    final void stopRepeating() {
        if (mCaptureSession == null) {
            return;
        }
        try {
            mCaptureSession.stopRepeating();
        } catch (CameraAccessException e) {
            LogUtil.e("Could not stop camera image");
        }
    }

    final int getOrientation() {
        // Needs mSurfaceView to be set; returns a Configuration orientation constant.
        return mSurfaceView.getContext().getResources().getConfiguration().orientation;
    }

    /**
     * Stops the recording on reaching its limits and starts it on the main thread
     * @param controller the controller owning the recorder
     */
    static void startVideoRecording(InlineCameraController controller) {
        // The recorder is read once; when it is absent nothing happens.
        MmsVideoRecorder mediaRecorder = controller.mMediaRecorder;
        if (mediaRecorder != null) {
            // The limit listener stops the recording by itself, while the start is posted to the
            // main thread.
            mediaRecorder.setOnInfoListener(new RecordingLimitListener(controller));
            ConversationsApp.getMainLooperHandler().post(new RecordingStarter(controller));
        }
    }

    /**
     * Opens the camera session for video recording
     * @param controller the controller owning the camera
     */
    static void createVideoCaptureSession(InlineCameraController controller) {
        try {
            if (controller.mSurfaceView == null) {
                return;
            }
            // A TEMPLATE_RECORD request aimed at both the preview and the recorder surfaces, each
            // of which must also be a session output.
            CaptureRequest.Builder builder =
                    controller.mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            List<Surface> surfaces = new ArrayList<>();
            Surface previewSurface = controller.mSurfaceView.getHolder().getSurface();
            surfaces.add(previewSurface);
            builder.addTarget(previewSurface);
            // The recorder must already be prepared, because MediaRecorder only provides its
            // surface after prepare.
            Surface recorderSurface = controller.mMediaRecorder.getSurface();
            surfaces.add(recorderSurface);
            builder.addTarget(recorderSurface);
            // The session callback builds the request and starts recording once the session is
            // configured.
            controller.mCameraDevice.createCaptureSession(surfaces,
                    new VideoSessionStateCallback(controller, builder),
                    controller.mBackgroundHandler);
        } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
            controller.handleCameraError(CameraErrorState.ERROR_INITIALIZING_VIDEO);
        }
    }

    enum CameraErrorState {
        ERROR_OPENING_CAMERA,
        ERROR_SHOWING_PREVIEW,
        ERROR_INITIALIZING_VIDEO,
        ERROR_STORAGE_FAILURE,
        ERROR_RECORDING_VIDEO,
        ERROR_TAKING_PICTURE,
        ERROR_VIDEO_SIZE_TOO_SHORT,
    }
}
