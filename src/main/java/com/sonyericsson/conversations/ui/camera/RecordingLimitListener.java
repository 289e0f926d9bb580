/*
 * Stops recording when MediaRecorder reports that the duration or file-size limit set by
 * VideoRecordingPreparer has been reached, by posting RecordingStopper to the main thread; other
 * info codes are ignored.
 */
package com.sonyericsson.conversations.ui.camera;

import android.media.MediaRecorder;

import com.sonyericsson.conversations.ConversationsApp;

/**
 * Stops the recording when the maximum duration or file size is reached
 */
final class RecordingLimitListener implements MediaRecorder.OnInfoListener {
    final InlineCameraController mController;

    RecordingLimitListener(InlineCameraController controller) {
        mController = controller;
    }

    @Override
    public final void onInfo(MediaRecorder recorder, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            ConversationsApp.getMainLooperHandler().post(new RecordingStopper(this));
        }
    }
}
