package com.sonyericsson.conversations.ui.camera;

/**
 * Notifies the callback that the video size limit is too small
 */
final class VideoSizeLimitTooSmallNotifier implements Runnable {
    final VideoRecordingPreparer mOuter;

    VideoSizeLimitTooSmallNotifier(VideoRecordingPreparer outer) {
        mOuter = outer;
    }

    @Override
    public final void run() {
        // Posted to the main thread, so the callback may already be cleared by then.
        if (mOuter.mController.mCaptureCallback != null) {
            mOuter.mController.mCaptureCallback.onCameraError(
                    InlineCameraController.CameraErrorState.ERROR_VIDEO_SIZE_TOO_SHORT);
        }
    }
}
