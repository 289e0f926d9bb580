/*
 * Session callback for the recording session opened by createVideoCaptureSession, running on the
 * controller's background handler. Once the session is configured it stores it, builds the
 * repeating request from the TEMPLATE_RECORD builder that targets both the preview and the
 * recorder, starts that request and hands off to startVideoRecording. Errors go through
 * handleCameraError or through a full camera restart.
 */
package com.sonyericsson.conversations.ui.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;
import android.view.SurfaceView;

import com.sonyericsson.conversations.ConversationsApp;

import com.velnenor.conversations.debug.LogUtil;

/**
 * Starts the preview and the recording once the video capture session is configured
 */
final class VideoSessionStateCallback extends CameraCaptureSession.StateCallback {
    final InlineCameraController mController;
    final CaptureRequest.Builder mPreviewRequestBuilder;

    VideoSessionStateCallback(InlineCameraController controller, CaptureRequest.Builder builder) {
        mController = controller;
        mPreviewRequestBuilder = builder;
    }

    @Override
    public final void onConfigured(CameraCaptureSession session) {
        // The camera is already closed
        if (mController.mCameraDevice == null) {
            return;
        }
        mController.mCaptureSession = session;
        try {
            if (mController.mCameraAutoFocusModeAvailable) {
                // Continuous video autofocus is set only when the controller's flag is set.
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            }
            // Stored as the controller's preview request, so later setRepeatingRequest calls
            // resend it to both surfaces.
            mController.mPreviewRequest = mPreviewRequestBuilder.build();
            mController.setRepeatingRequest();
            // Called after the repeating request is running, so the request feeding the recorder
            // surface is already active before RecordingStarter runs on the main thread.
            InlineCameraController.startVideoRecording(mController);
        } catch (IllegalStateException e) {
            LogUtil.e("IllegalStateException: " + e.getMessage());
            mController.handleCameraError(InlineCameraController.CameraErrorState.ERROR_INITIALIZING_VIDEO);
        } catch (IllegalArgumentException e) {
            LogUtil.e("IllegalArgumentException: " + e.getMessage());
            Surface inputSurface = session.getInputSurface();
            // getInputSurface is null for a session made with createCaptureSession, so this path
            // restarts the camera on the main thread by closing it, setting up the view again and
            // reopening it.
            if (inputSurface == null || !inputSurface.isValid()) {
                ConversationsApp.getMainLooperHandler().post(new Runnable() {
                    public void run() {
                        SurfaceView surfaceView = mController.mSurfaceView;
                        if (surfaceView == null) {
                            return;
                        }
                        mController.closeCamera();
                        mController.setupSurfaceView(surfaceView);
                        mController.openCamera();
                    }
                });
            }
        }
    }

    @Override
    public final void onConfigureFailed(CameraCaptureSession session) {
        // Only logged; the callback gets no error and no recording starts.
        LogUtil.w("Capture session configure error");
    }
}
