// Stand-in for android.media.videoeditor.MediaVideoItem, of a platform API that is gone from the
// platform and is served by no registry. The video's codec is read with MediaExtractor.
package android.media.videoeditor;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;

public class MediaVideoItem {

    private static final int VCODEC_OTHER = 0;

    private final VideoEditor mEditor;

    private final int mVideoType;

    /**
     * @throws IOException if the file can't be read.
     * @throws IllegalArgumentException if the file holds no video track.
     */
    public MediaVideoItem(VideoEditor editor, String mediaItemId, String filename,
            int renderingMode) throws IOException {
        mEditor = editor;
        String videoMime = null;
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(filename);
            for (int i = 0; i < extractor.getTrackCount() && videoMime == null; i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    videoMime = mime;
                }
            }
        } finally {
            extractor.release();
        }
        if (videoMime == null) {
            throw new IllegalArgumentException("No video track in " + filename);
        }
        // Codecs other than AVC give 0 here, while the platform class reports H.263 and MPEG-4
        // with their own constants.
        mVideoType = MediaFormat.MIMETYPE_VIDEO_AVC.equals(videoMime)
                ? MediaProperties.VCODEC_H264 : VCODEC_OTHER;
    }

    public int getVideoType() {
        return mVideoType;
    }

    VideoEditor getEditor() {
        return mEditor;
    }
}
