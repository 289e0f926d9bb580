package com.sonyericsson.conversations.ui.camera;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.util.Size;

import com.sonyericsson.conversations.ConversationsApp;
import com.velnenor.conversations.util.MediaUtil;

/**
 * A class with specific settings for recording video to be used in MMS messages.
 */
final class MmsVideoRecorder extends MediaRecorder {

    final CamcorderProfile mCamcorderProfile;

    /**
     * Width limit 480, height limit 320; both must hold for a size to qualify.
     */
    private static final Size MAX_VIDEO_SIZE_FOR_MMS = new Size(480, 320);
    // The duration limit of the video.
    double mMaxDurationLimit;

    /**
     * Stored for use outside this class; nothing here reads it.
     */
    boolean mIsImMessage;

    private Size[] mSupportedVideoSizes;

    Uri mTempVideoUri;

    public MmsVideoRecorder(String cameraSource, String fileName, boolean isImMessage,
            Size[] supportedVideoSizes) {
        mIsImMessage = isImMessage;
        mSupportedVideoSizes = supportedVideoSizes;
        // The camera source string must parse as an int camera id, or this throws
        // NumberFormatException.
        mCamcorderProfile = CamcorderProfile.get(Integer.parseInt(cameraSource),
                CamcorderProfile.QUALITY_480P);
        // Built after the profile is set, because the file extension depends on the profile's file
        // format.
        mTempVideoUri = MediaUtil.getVideoUri(fileName, getContentExtension(),
                ConversationsApp.getAppContext());
    }

    /**
     * @return The extension of the content to store.
     */
    String getContentExtension() {

        // Any output format other than MPEG-4 is stored as 3gp.
        return mCamcorderProfile.fileFormat == MediaRecorder.OutputFormat.MPEG_4 ? "mp4" : "3gp";
    }

    /**
     * Returns the first supported size that fits within the {@link #MAX_VIDEO_SIZE_FOR_MMS} limit. If no
     * supported resolution exists within the limit null is returned.
     * @return the first supported size that fits {@link #MAX_VIDEO_SIZE_FOR_MMS} limit, null if
     *         none of the supported resolutions fits within {@link #MAX_VIDEO_SIZE_FOR_MMS}.
     */
    Size selectPreferredVideoSizeForMms() {
        // Used to select the appropriate video output size.
        if (mSupportedVideoSizes == null) {
            return null;
        }
        // Order matters: the first fitting size in the supplied array wins, not the largest one.
        for (Size size : mSupportedVideoSizes) {
            if (size.getHeight() <= MAX_VIDEO_SIZE_FOR_MMS.getHeight()
                    && size.getWidth() <= MAX_VIDEO_SIZE_FOR_MMS.getWidth()) {
                return size;
            }
        }
        return null;
    }
}
