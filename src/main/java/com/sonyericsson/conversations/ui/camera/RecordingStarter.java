/*
 * Runs on the main thread, posted by startVideoRecording, and starts the prepared recorder only
 * when both the recorder and the callback still exist. It reports the duration limit, copies it to
 * the controller, keeps the screen on and locks the orientation; stopVideo later clears the screen
 * flag. An IllegalStateException from start releases the recorder and reports a recording error
 * directly.
 */
package com.sonyericsson.conversations.ui.camera;

import android.app.Activity;
import android.view.WindowManager;

import com.sonyericsson.conversations.ui.util.ViewUtils;
import com.velnenor.conversations.debug.LogUtil;

/**
 * Starts the prepared video recording and keeps the screen on while recording
 */
final class RecordingStarter implements Runnable {
    final InlineCameraController mController;

    RecordingStarter(InlineCameraController controller) {
        mController = controller;
    }

    @Override
    public final void run() {
        if (mController.mMediaRecorder != null && mController.mCaptureCallback != null) {
            try {
                mController.mMediaRecorder.start();
                mController.mCaptureCallback.onVideoRecordingStarted(
                        mController.mMediaRecorder.mMaxDurationLimit);
                mController.mMaxDurationLimit = mController.mMediaRecorder.mMaxDurationLimit;
                Activity activity = ViewUtils.getActivity(mController.mSurfaceView);
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                ViewUtils.lockOrientation(activity);
            } catch (IllegalStateException e) {
                LogUtil.e("Unable to capture video", e);
                mController.releaseMediaRecorder();
                mController.mCaptureCallback.onCameraError(
                        InlineCameraController.CameraErrorState.ERROR_RECORDING_VIDEO);
            }
        }
    }
}
