package com.sonyericsson.conversations.ui.audio;

import android.media.MediaRecorder;
import android.net.Uri;

import com.sonyericsson.conversations.ConversationsApp;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.util.MediaUtil;

import java.io.IOException;

/**
 * Records audio from the microphone into an AMR file and reports the sound level while recording.
 */
final class LevelTrackingMediaRecorder {

    private MediaRecorder mRecorder;

    private Uri mOutputUri;

    /**
     * Starts a new recording.
     *
     * @param errorListener Told of recorder errors.
     * @param infoListener Told when the size limit is reached.
     * @param maxFileSize The largest file in bytes.
     * @return true if recording started.
     */
    boolean startRecording(MediaRecorder.OnErrorListener errorListener,
            MediaRecorder.OnInfoListener infoListener, int maxFileSize) {
        stopRecording();
        mOutputUri = MediaUtil.getAudioUri(ConversationsApp.getAppContext());
        mRecorder = new MediaRecorder();
        try {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setMaxFileSize(maxFileSize);
            mRecorder.setOutputFile(mOutputUri.getPath());
            mRecorder.setOnErrorListener(errorListener);
            mRecorder.setOnInfoListener(infoListener);
            mRecorder.prepare();
            mRecorder.start();
            return true;
        } catch (IOException | RuntimeException e) {
            LogUtil.e("Unable to start audio recording", e);
            mRecorder.release();
            mRecorder = null;
            MediaUtil.deleteFileUri(mOutputUri);
            mOutputUri = null;
            return false;
        }
    }

    /**
     * Stops the current recording.
     *
     * @return The recorded file, or null if nothing was recorded.
     */
    Uri stopRecording() {
        if (mRecorder == null) {
            return null;
        }
        Uri uri = mOutputUri;
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // Stopping right after starting leaves no valid file
            LogUtil.e("Unable to stop audio recording", e);
            MediaUtil.deleteFileUri(uri);
            uri = null;
        } finally {
            mRecorder.release();
            mRecorder = null;
            mOutputUri = null;
        }
        return uri;
    }

    /**
     * @return The peak amplitude since the last call, from 0 to 1; 0 when not recording.
     */
    float getPeakAmplitudeFrac() {
        if (mRecorder == null) {
            return 0f;
        }
        return mRecorder.getMaxAmplitude() / 32767f;
    }
}
