/*
 * A LinearLayout that implements SlideViewInterface, where setVideo is the only method with a
 * body. It hands the Uri to a background AsyncTask that extracts a frame with
 * MediaMetadataRetriever. If no frame can be obtained, the task substitutes a placeholder bitmap
 * decoded from resources. The static thumbnail helper can also be called on its own from any
 * thread, given a Context.
 */
package com.android.mms.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import com.sonyericsson.conversations.R;

import java.io.IOException;
import java.util.Map;

public class VideoAttachmentView extends LinearLayout implements SlideViewInterface {
    private static final String TAG = "VideoAttachmentView";

    public static final String IMAGE_VIEW_TESTING_TAG = "SlideViewImage";

    public VideoAttachmentView(Context context) {
        super(context);

    }

    public VideoAttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public void setAudio(Uri audio, String name, Map<String, ?> extras) {
    }

    public void setImage(String name, Uri uri, Bitmap thumbnail) {
    }

    @Override
    public void setImageRegionFit(String fit) {
    }

    public void setImageVisibility(boolean visible) {
    }

    public void setText(String name, String text) {
    }

    public void setTextVisibility(boolean visible) {
    }

    @Override
    public void setVideo(String name, Uri uri) {
        // Each call starts a new task, so repeated calls run independent extractions.
        // AsyncTask.execute must be called on the UI thread.
        new CreateVideoThumbnailTask().execute(uri);
    }

    /**
     * Uses MediaMetadataRetriever to generate and return a thumbnail for a video file.
     * 
     * @param context The context.
     * @param uri The Uri of a video file.
     * @return The thumbnail, or null if uri is not a video file or no thumbnail can be created.
     */
    public static Bitmap createVideoThumbnail(Context context, Uri uri) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            // A negative time tells the retriever to ignore the position and return whatever frame
            // it considers representative.
            bitmap = retriever.getFrameAtTime(-1);
        } catch (RuntimeException e) {
            // Do nothing, return null
        } finally {
            // Release is always attempted, and its own failure is swallowed so a thumbnail
            // already obtained is still returned.
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
            }
        }
        return bitmap;
    }

    /**
     * The task is an inner class so that doInBackground can reach the view's Context and Resources
     * while running off the UI thread.
     */
    private class CreateVideoThumbnailTask extends AsyncTask<Uri, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Uri... params) {

            Bitmap bitmap = null;
            try {
                // Only the first Uri is used, which matches the single-argument execute call in
                // setVideo.
                bitmap = createVideoThumbnail(getContext(), params[0]);

                if (bitmap == null) {
                    // A null result, whether from a bad source or a missing frame, falls back to
                    // the placeholder resource, so the task returns a bitmap unless memory runs
                    // out.
                    bitmap = BitmapFactory.decodeResource(getResources(),
                            R.drawable.conv_ssc_ic_missing_thumbnail_video);
                }
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "setVideo: out of memory: ", e);
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

        }

    }

    public void setVideoVisibility(boolean visible) {
    }

    @Override
    public void startImageAnimation() {
    }

    @Override
    public void stopImageAnimation() {
    }

    @Override
    public void pauseImageAnimation() {
    }

    @Override
    public void startAudio() {
    }

    @Override
    public void startVideo() {
    }

    @Override
    public void stopAudio() {
    }

    @Override
    public void stopVideo() {
    }

    @Override
    public void pauseAudio() {
    }

    @Override
    public void pauseVideo() {
    }

    @Override
    public void seekAudio(int seekTo) {
    }

    @Override
    public void seekVideo(int seekTo) {
    }

    @Override
    public void reset() {
    }

    @Override
    public void setVisibility(boolean visible) {
    }

}
