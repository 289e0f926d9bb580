/*
 * Builds and configures the MmsVideoRecorder on the background thread, sizing the bit rates and
 * the duration limit to the byte limit, then prepares it and opens the video capture session. The
 * byte limit must be at least 30000; a smaller one clears the recorder and posts a too-short
 * notice to the main thread, while other failures go through handleCameraError.
 */
package com.sonyericsson.conversations.ui.camera;

import android.util.Size;

import com.android.mms.MmsConfig;
import com.sonyericsson.conversations.ConversationsApp;
import com.velnenor.conversations.debug.LogUtil;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Creates and prepares the video recorder, then opens the video capture session
 */
final class VideoRecordingPreparer implements Runnable {
    final InlineCameraController mController;
    final boolean mIsImMessage;
    final int mVideoSizeLimit;

    VideoRecordingPreparer(InlineCameraController controller, boolean isImMessage, int videoSizeLimit) {
        mController = controller;
        mIsImMessage = isImMessage;
        mVideoSizeLimit = videoSizeLimit;
    }

    @Override
    public final void run() {
        try {
            mController.mMediaRecorder = new MmsVideoRecorder(mController.mCameraId, "draft_video.tmp",
                    mIsImMessage, mController.mSupportedVideoSizes);
            MmsVideoRecorder recorder = mController.mMediaRecorder;
            long videoSizeLimit = mVideoSizeLimit;
            int rotation = mController.mRotation;
            if (videoSizeLimit < 30000L) {
                throw new IllegalArgumentException(
                        "Does not match minimum video size 30000, recordVideoFileSize:" + videoSizeLimit);
            }
            int audioBitRate = recorder.mCamcorderProfile.audioBitRate;
            int videoBitRate = recorder.mCamcorderProfile.videoBitRate;
            // Bits left after holding back 15%: 300000 bytes gives 300000 * 8 * 0.85 = 2040000
            // bits, and dividing by the total bit rate in bits per second gives the duration in
            // seconds.
            double usableBits = (videoSizeLimit << 3) * 0.85;
            double totalBitRate = audioBitRate + videoBitRate;
            double maxDuration = usableBits / totalBitRate;
            if (maxDuration < 10.0) {
                // Lower the bit rates so the recording can last longer
                double scale = ((long) MmsConfig.getMaxMessageSizeWithOverhead() << 3) * 0.85
                        / totalBitRate / 10.0;
                // If the maximum message size with overhead is also 300000 and the profile rates
                // are 96000 and 12000000, scale = 2040000 / 12096000 / 10, about 0.01687, giving
                // 1619 and 202380 bits per second and a limit of about 10 seconds.
                audioBitRate = (int) (audioBitRate * scale);
                videoBitRate = (int) (videoBitRate * scale);
                recorder.mMaxDurationLimit = usableBits / (audioBitRate + videoBitRate);
            } else {
                recorder.mMaxDurationLimit = maxDuration;
            }
            recorder.setOrientationHint(rotation);
            // Audio never goes below 12200 bits per second.
            recorder.setAudioEncodingBitRate(audioBitRate > 12200 ? audioBitRate : 12200);
            recorder.setVideoEncodingBitRate(videoBitRate);
            recorder.setMaxFileSize(videoSizeLimit);
            // Seconds are converted to milliseconds.
            recorder.setMaxDuration((int) (recorder.mMaxDurationLimit * 1000.0));
            recorder.setAudioSource(5);
            recorder.setVideoSource(2);
            recorder.setOutputFile(recorder.mTempVideoUri.getPath());
            recorder.setOutputFormat(recorder.mCamcorderProfile.fileFormat);
            recorder.setVideoFrameRate(recorder.mCamcorderProfile.videoFrameRate);
            recorder.setAudioEncoder(recorder.mCamcorderProfile.audioCodec);
            recorder.setVideoEncoder(recorder.mCamcorderProfile.videoCodec);
            // Chat videos use the profile's audio settings and frame size; MMS videos use mono
            // 8000 Hz audio and a preferred size, falling back to the profile size when none is
            // found.
            if (recorder.mIsImMessage) {
                recorder.setAudioChannels(recorder.mCamcorderProfile.audioChannels);
                recorder.setAudioSamplingRate(recorder.mCamcorderProfile.audioSampleRate);
                recorder.setVideoSize(recorder.mCamcorderProfile.videoFrameWidth,
                        recorder.mCamcorderProfile.videoFrameHeight);
            } else {
                recorder.setAudioChannels(1);
                recorder.setAudioSamplingRate(8000);
                Size size = recorder.selectPreferredVideoSizeForMms();
                if (size == null) {
                    recorder.setVideoSize(recorder.mCamcorderProfile.videoFrameWidth,
                            recorder.mCamcorderProfile.videoFrameHeight);
                } else {
                    if (InlineCameraController.DEBUG) {
                        LogUtil.d("Selected video size for mms :" + size);
                    }
                    recorder.setVideoSize(size.getWidth(), size.getHeight());
                }
            }
            // Recorded before prepare, so closeCamera can delete the draft if the camera closes.
            mController.mUriDraftVideo = mController.mMediaRecorder.mTempVideoUri;
            mController.mMediaRecorder.prepare();
            // createVideoCaptureSession takes the recorder's surface, which needs prepare to have
            // completed.
            InlineCameraController.createVideoCaptureSession(mController);
        } catch (FileNotFoundException e) {
            // FileNotFoundException must stay before IOException, and IllegalArgumentException
            // before RuntimeException, because each is a subclass of the later one.
            LogUtil.e("File not found when trying to initialize video mode", e);
            mController.handleCameraError(InlineCameraController.CameraErrorState.ERROR_STORAGE_FAILURE);
        } catch (IllegalArgumentException e) {
            // Any IllegalArgumentException takes this path, including one thrown by a recorder
            // setter, and is reported as a limit that is too small.
            mController.mMediaRecorder = null;
            ConversationsApp.getMainLooperHandler().post(new VideoSizeLimitTooSmallNotifier(this));
        } catch (IOException | RuntimeException e) {
            LogUtil.e("Unable to initialize video mode", e);
            mController.handleCameraError(InlineCameraController.CameraErrorState.ERROR_INITIALIZING_VIDEO);
        }
    }
}
