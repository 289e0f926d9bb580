/*
 * Reads the first video track with MediaExtractor, decodes it into flexible YUV images, scales
 * each frame nearest-pixel into an H.264 encoder's input image, and writes the encoded samples
 * through a MediaMuxer into a temp MP4; afterwards the first audio track's samples are copied in
 * without decoding. Extractor, codecs and muxer live in fields shared by transcode,
 * transcodeVideo, drainEncoder and copyAudio, and release frees them at the end of every call.
 * Reading and decoder set-up failures become TranscodingFailedException, later ones
 * CompressionFailedException, and the temp file is deleted unless the call succeeded. The four
 * public settings must be set before transcode.
 */
package com.velnenor.conversations.util.videotranscoder;

import android.content.Context;
import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;

import com.velnenor.conversations.util.MediaUtil;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Resizes a video for sending: the picture is decoded, scaled to fit mWidth x mHeight (either way
 * round, keeping the aspect ratio when mKeepAspectRatio is set) and encoded as H.264 at
 * mVideoBitrate into an MP4 file in the temp directory. The audio track is copied unchanged.
 */
public final class TransCoder {

    private static final String OUTPUT_MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int FRAME_RATE = 30;
    private static final int I_FRAME_INTERVAL_SECONDS = 1;
    /**
     * Every dequeue call waits at most 10 ms for a buffer.
     */
    private static final long TIMEOUT_US = 10000;
    /**
     * Each audio sample is read whole into this 256 KiB buffer.
     */
    private static final int AUDIO_BUFFER_SIZE = 256 * 1024;
    /**
     * Used for decoder output and encoder input alike, so frames are reached as Image planes
     * through getOutputImage and getInputImage.
     */
    private static final int FLEXIBLE_YUV =
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;

    /**
     * Read by getTargetSize and the encoder format during transcode; they have no defaults beyond
     * zero and false.
     */
    public int mWidth;
    public int mHeight;
    public int mVideoBitrate;
    public boolean mKeepAspectRatio;

    private MediaExtractor mExtractor;
    private MediaCodec mDecoder;
    private MediaCodec mEncoder;
    private MediaMuxer mMuxer;
    /**
     * -1 until drainEncoder adds the video track on the encoder's format change.
     */
    private int mMuxerVideoTrack;
    /**
     * -1 when the source has no audio track.
     */
    private int mMuxerAudioTrack;
    /**
     * Reused by drainEncoder across calls, so its fields describe only the buffer just dequeued.
     */
    private final MediaCodec.BufferInfo mEncoderInfo = new MediaCodec.BufferInfo();

    /**
     * @return the uri of the resized copy
     * @throws TranscodingFailedException if the video cannot be read or decoded
     * @throws CompressionFailedException if the resized video cannot be encoded or written
     */
    public Uri transcode(Context context, Uri source, VideoResizeProgressListener listener)
            throws TranscodingFailedException, CompressionFailedException {
        // A new extractor per call, because release frees it at the end of each call.
        mExtractor = new MediaExtractor();
        File output = null;
        // Set only after the muxer has stopped, so the finally block keeps the file only on
        // success.
        boolean done = false;
        try {
            int videoTrack;
            MediaFormat inputFormat;
            try {
                mExtractor.setDataSource(context, source, null);
                videoTrack = findTrack("video/");
                if (videoTrack < 0) {
                    // A checked exception, not an IOException or RuntimeException, so it passes
                    // through the catch below unchanged.
                    throw new TranscodingFailedException("No video track in " + source);
                }
                inputFormat = mExtractor.getTrackFormat(videoTrack);
                mDecoder = MediaCodec.createDecoderByType(
                        inputFormat.getString(MediaFormat.KEY_MIME));
                // Asks the decoder for flexible YUV output so scale can read its planes.
                inputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, FLEXIBLE_YUV);
                mDecoder.configure(inputFormat, null, null, 0);
                mDecoder.start();
            } catch (IOException | RuntimeException e) {
                throw new TranscodingFailedException("Cannot decode " + source, e);
            }

            // The size comes from the track format, before any rotation; rotation only reaches the
            // muxer as an orientation hint.
            int[] size = getTargetSize(inputFormat.getInteger(MediaFormat.KEY_WIDTH),
                    inputFormat.getInteger(MediaFormat.KEY_HEIGHT));
            try {
                MediaFormat outputFormat =
                        MediaFormat.createVideoFormat(OUTPUT_MIME, size[0], size[1]);
                outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, FLEXIBLE_YUV);
                outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, mVideoBitrate);
                outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
                outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL_SECONDS);
                mEncoder = MediaCodec.createEncoderByType(OUTPUT_MIME);
                mEncoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                mEncoder.start();

                // The file exists from here on, so any later failure leaves it for the finally
                // block to delete.
                output = File.createTempFile("mms_video", ".mp4", MediaUtil.getImgTempDir(context));
                mMuxer = new MediaMuxer(output.getPath(),
                        MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                if (inputFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                    mMuxer.setOrientationHint(inputFormat.getInteger(MediaFormat.KEY_ROTATION));
                }
                // The audio track is added now; the video track once the encoder tells its
                // format, which starts the muxer.
                int audioTrack = findTrack("audio/");
                // Added before the muxer starts, since MediaMuxer takes new tracks only before
                // start; the muxer starts in drainEncoder.
                mMuxerAudioTrack = audioTrack < 0 ? -1
                        : mMuxer.addTrack(mExtractor.getTrackFormat(audioTrack));
                mMuxerVideoTrack = -1;

                mExtractor.selectTrack(videoTrack);
                // YUV 4:2:0 takes 1.5 bytes per pixel, so a 640x480 target queues 640 * 480 * 3 /
                // 2 = 460800 bytes per frame.
                transcodeVideo(size[0] * size[1] * 3 / 2, listener);
                if (audioTrack >= 0) {
                    // The video pass left the extractor at the end, so it is switched to the audio
                    // track and rewound to the start.
                    mExtractor.unselectTrack(videoTrack);
                    mExtractor.selectTrack(audioTrack);
                    mExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    copyAudio();
                }
                // Stopping finishes the MP4; a failure here also becomes
                // CompressionFailedException.
                mMuxer.stop();
            } catch (IOException | RuntimeException e) {
                throw new CompressionFailedException("Cannot encode " + source, e);
            }
            done = true;
            return Uri.fromFile(output);
        } finally {
            // Runs on every exit, exceptions included.
            release();
            if (!done && output != null) {
                output.delete();
            }
        }
    }

    /**
     * Returns the first track whose MIME type starts with the prefix, e.g. "video/avc" for
     * "video/", or -1 when none does.
     */
    private int findTrack(String mimePrefix) {
        for (int i = 0; i < mExtractor.getTrackCount(); i++) {
            String mime = mExtractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The encoded size: within mWidth x mHeight turned the way of the video, e.g. 640x480 for a
     * landscape and 480x640 for a portrait video, and even, as encoders need.
     */
    private int[] getTargetSize(int width, int height) {
        // A square video counts as landscape.
        boolean landscape = width >= height;
        // Example: mWidth 480, mHeight 640 and a 1920x1080 video give a 640x480 box; with
        // mKeepAspectRatio the scale is min(1, 640/1920, 480/1080) = 0.333, so the result is
        // 640x360.
        int maxWidth = landscape ? Math.max(mWidth, mHeight) : Math.min(mWidth, mHeight);
        int maxHeight = landscape ? Math.min(mWidth, mHeight) : Math.max(mWidth, mHeight);
        if (mKeepAspectRatio) {
            // Capped at 1, so a video already inside the box is never enlarged.
            float scale = Math.min(1f,
                    Math.min((float) maxWidth / width, (float) maxHeight / height));
            maxWidth = Math.round(width * scale);
            maxHeight = Math.round(height * scale);
        }
        // Clearing the lowest bit rounds down to even, e.g. 361 becomes 360; without
        // mKeepAspectRatio the box itself is used and the picture stretches.
        return new int[] { maxWidth & ~1, maxHeight & ~1 };
    }

    /**
     * Each turn feeds one sample to the decoder, hands at most one decoded frame to the encoder
     * and drains one encoder output; the loop ends when the encoder gives its end-of-stream
     * buffer.
     */
    private void transcodeVideo(int frameSize, VideoResizeProgressListener listener) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        boolean decoderDone = false;
        boolean encoderDone = false;
        while (!encoderDone) {
            if (!inputDone) {
                int index = mDecoder.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    int read = mExtractor.readSampleData(mDecoder.getInputBuffer(index), 0);
                    // A negative count marks the end of the video track, which the decoder learns
                    // from an empty end-of-stream buffer.
                    if (read < 0) {
                        mDecoder.queueInputBuffer(index, 0, 0, 0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        mDecoder.queueInputBuffer(index, 0, read, mExtractor.getSampleTime(), 0);
                        mExtractor.advance();
                    }
                }
            }
            if (!decoderDone) {
                int index = mDecoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index >= 0) {
                    int encoderIndex;
                    // Drains encoder output while waiting, so the encoder can free an input
                    // buffer.
                    while ((encoderIndex = mEncoder.dequeueInputBuffer(TIMEOUT_US)) < 0) {
                        encoderDone = drainEncoder();
                    }
                    // The decoder's end of stream is passed on to the encoder as an empty
                    // end-of-stream input.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        mEncoder.queueInputBuffer(encoderIndex, 0, 0, info.presentationTimeUs,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        decoderDone = true;
                    } else {
                        scale(mDecoder.getOutputImage(index),
                                mEncoder.getInputImage(encoderIndex));
                        mEncoder.queueInputBuffer(encoderIndex, 0, frameSize,
                                info.presentationTimeUs, 0);
                        // Progress is the presentation time of the frame just queued, in
                        // milliseconds.
                        listener.onVideoResizeElapsedTime(info.presentationTimeUs / 1000);
                    }
                    // Released unrendered since the decoder has no surface; this lets the decoder
                    // reuse the buffer.
                    mDecoder.releaseOutputBuffer(index, false);
                }
            }
            if (!encoderDone) {
                encoderDone = drainEncoder();
            }
        }
    }

    /**
     * Moves one encoded buffer, if there is one, to the muxer.
     *
     * @return true when the encoder has given its last buffer
     */
    private boolean drainEncoder() {
        int index = mEncoder.dequeueOutputBuffer(mEncoderInfo, TIMEOUT_US);
        // The first output event gives the encoder format; adding its track and starting the muxer
        // here is what lets writeSampleData run afterwards.
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            mMuxerVideoTrack = mMuxer.addTrack(mEncoder.getOutputFormat());
            mMuxer.start();
        } else if (index >= 0) {
            // The codec config is part of the output format the muxer already has.
            if ((mEncoderInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
                    && mEncoderInfo.size > 0) {
                mMuxer.writeSampleData(mMuxerVideoTrack, mEncoder.getOutputBuffer(index),
                        mEncoderInfo);
            }
            mEncoder.releaseOutputBuffer(index, false);
            // True only for the buffer flagged end of stream, which ends transcodeVideo's loop.
            return (mEncoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        }
        return false;
    }

    private void copyAudio() {
        ByteBuffer buffer = ByteBuffer.allocate(AUDIO_BUFFER_SIZE);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // readSampleData returns -1 once the selected audio track ends.
        while ((info.size = mExtractor.readSampleData(buffer, 0)) >= 0) {
            info.offset = 0;
            info.presentationTimeUs = mExtractor.getSampleTime();
            // Sync samples are marked as key frames for the muxer; the rest carry no flags.
            info.flags = (mExtractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                    ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            mMuxer.writeSampleData(mMuxerAudioTrack, buffer, info);
            mExtractor.advance();
        }
    }

    /**
     * Scales a YUV 4:2:0 frame into another one of any size, plane by plane, nearest pixel.
     */
    private static void scale(Image src, Image dst) {
        // Only the crop rectangle, the visible part of the decoded frame, is scaled.
        Rect crop = src.getCropRect();
        for (int p = 0; p < 3; p++) {
            // Planes 1 and 2 hold chroma at half size in each direction, so their coordinates are
            // shifted right by one.
            int shift = p == 0 ? 0 : 1;
            Image.Plane srcPlane = src.getPlanes()[p];
            Image.Plane dstPlane = dst.getPlanes()[p];
            ByteBuffer from = srcPlane.getBuffer();
            ByteBuffer to = dstPlane.getBuffer();
            int srcLeft = crop.left >> shift;
            int srcTop = crop.top >> shift;
            int srcWidth = crop.width() >> shift;
            int srcHeight = crop.height() >> shift;
            int dstWidth = dst.getWidth() >> shift;
            int dstHeight = dst.getHeight() >> shift;
            for (int y = 0; y < dstHeight; y++) {
                // Integer mapping: a visible height of 1080 scaled to 360 rows makes row y read
                // source row y * 1080 / 360 = 3y.
                int srcRow = (srcTop + y * srcHeight / dstHeight) * srcPlane.getRowStride();
                int dstRow = y * dstPlane.getRowStride();
                for (int x = 0; x < dstWidth; x++) {
                    // Pixel strides let the same copy work whether chroma is planar or
                    // interleaved.
                    to.put(dstRow + x * dstPlane.getPixelStride(), from.get(srcRow
                            + (srcLeft + x * srcWidth / dstWidth) * srcPlane.getPixelStride()));
                }
            }
        }
    }

    private void release() {
        if (mDecoder != null) {
            mDecoder.release();
            mDecoder = null;
        }
        if (mEncoder != null) {
            mEncoder.release();
            mEncoder = null;
        }
        if (mMuxer != null) {
            try {
                // A muxer that never started cannot stop; there is nothing left to free.
                mMuxer.release();
            } catch (RuntimeException e) {
                // A muxer that never started cannot stop; there is nothing left to free.
            }
            mMuxer = null;
        }
        // Released last and left set; transcode creates a new extractor on each call.
        mExtractor.release();
    }
}
