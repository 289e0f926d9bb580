/*
 * Tells whether a video Uri holds H.264 video. It loads the file into a throwaway VideoEditor
 * project in the app's temp directory and reads the item's video type. IOException and
 * IllegalArgumentException both turn into the code -1.
 */
package com.android.mms.util;

import android.content.Context;
import android.media.videoeditor.MediaProperties;
import android.media.videoeditor.MediaVideoItem;
import android.media.videoeditor.VideoEditor;
import android.media.videoeditor.VideoEditorFactory;
import android.net.Uri;

import com.sonyericsson.conversations.util.MediaUtil;

import java.io.IOException;

public class VideoEditorUtil {

    private static int getVideoCodec(Uri mediaUri, Context context) {
        int codec;
        try {
            String projectPath = MediaUtil.getTempDir(context).getPath();
            String filename = MediaUtil.getFileNameByUri(context, mediaUri);
            String id = "media";
            VideoEditor mVideoEditor = VideoEditorFactory.create(projectPath);
            try {
                // The project path is shared temp storage, so any leftover items are cleared
                // before the single item is added.
                mVideoEditor.removeAllMediaItems();
                MediaVideoItem mediaItem = new MediaVideoItem(mVideoEditor, id, filename, 0);
                mVideoEditor.addMediaItem(mediaItem);
                codec = mediaItem.getVideoType();
            } finally {
                // Release runs whether or not adding the item throws, and any exception not caught
                // below still propagates to the caller.
                mVideoEditor.release();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            // -1 is only a failure marker, and isH264Video compares it against VCODEC_H264 like
            // any other code.
            codec = -1;
        }
        catch (IllegalArgumentException ie) {
            ie.printStackTrace();
            codec = -1;
        }
        return codec;
    }

    public static boolean isH264Video(Context context, Uri videoUri) {
        return getVideoCodec(videoUri, context) == MediaProperties.VCODEC_H264;
    }
}
