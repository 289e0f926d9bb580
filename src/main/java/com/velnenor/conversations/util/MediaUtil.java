/*
 * Static helpers that prepare images and videos for sending and saving: subsampled decoding,
 * scaling, rotating and cropping bitmaps, re-encoding images to a byte limit, transcoding large
 * videos, estimating sizes after compression, looking up mime types, names and paths of file and
 * content uris, and copying files into MediaStore. The image path runs from
 * resizeImageWithMemoryChecking into resizeImage, which checks bounds, file size and location
 * data. It then either keeps the uri or decodes the image (through shrinkToDimension when too
 * large) and hands it to writeBitmapToFile, which lowers JPEG quality with computeMaxQuality, or
 * halves PNG sides, until the file fits. An out-of-memory decode becomes ResizeException(3),
 * answered by a retry with the next smaller entry of resolutionMap. Videos go through resizeVideo,
 * which skips those whose smaller side is 480 or less and reports each outcome to a listener.
 * resolutionMap is filled once at class load and only read afterwards.
 */
package com.velnenor.conversations.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.google.android.mms.ContentType;
import com.sonyericsson.conversations.util.ExifUtil;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.exception.ParseDataException;
import com.velnenor.conversations.exception.ResizeException;
import com.velnenor.conversations.util.videotranscoder.CompressionFailedException;
import com.velnenor.conversations.util.videotranscoder.TransCoder;
import com.velnenor.conversations.util.videotranscoder.TranscodingFailedException;
import com.velnenor.conversations.util.videotranscoder.VideoResizeProgressListener;
import com.velnenor.jms.exception.ImServiceException;
import com.velnenor.jms.exception.ImUnableToResizeImageException;
import com.velnenor.jms.file.ImFileApi;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MediaUtil {

    /**
     * Captured from LogUtil.DEBUG_LOG at class load; most debug-only logging below is skipped when
     * it is false, though a few branches read LogUtil.DEBUG_LOG directly instead.
     */
    private static final boolean DEBUG = LogUtil.DEBUG_LOG;

    // mime types for all image formats that is treated as bmp
    private static final String[] BITMAP_MIMETYPES = new String[] {
            "image/x-ms-bmp", "image/bmp"
    };
    private static final String[] SIZE_UNITS = {"B", "kB", "MB", "GB", "TB"};

    /**
     * Named resolutions as width (first) and height (second), inserted from smallest to largest.
     * LinkedHashMap keeps that order, and resizeImageWithMemoryChecking depends on it: it walks
     * the entries upward and stops at the first one that is not smaller than the current limits.
     * Adding an entry out of size order therefore changes which fallback gets picked.
     */
    private static LinkedHashMap<String, Pair<Integer, Integer>> resolutionMap = new LinkedHashMap<String, Pair<Integer, Integer>>();

    static {

        resolutionMap.put("VGA", Pair.create(640, 480));
        resolutionMap.put("SVGA", Pair.create(800, 600));
        resolutionMap.put("XGA", Pair.create(1024, 768));
        resolutionMap.put("SXGA-", Pair.create(1280, 1024));
        resolutionMap.put("SXGA+", Pair.create(1400, 1050));
        resolutionMap.put("UXGA", Pair.create(1600, 1200));
        resolutionMap.put("QXGA", Pair.create(2048, 1536));
    }

    /**
     * Closes the stream, ignoring any IOException.
     */
    private static void closeStream(Closeable stream) {
        // Accepts null so finally blocks can call it before any stream was opened; a failing close
        // is dropped so it cannot replace an exception that is already propagating.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Scales and rotates the Bitmap and centers image.
     *
     * @param src The original *unrotated* bitmap.
     * @param dstWidth Width of the dest
     * @param dstHeight Height of the dest
     * @param orientation of the image
     * @return The original bitmap scaled and rotated
     */
    public static Bitmap scaleAndRotate(Bitmap src, int dstWidth, int dstHeight, int orientation) {
        if (src == null || dstWidth < 0 || dstHeight < 0) {
            throw new IllegalArgumentException("Can not call method with null or negative values.");
        }

        // The scale is the larger of the two axis ratios, so the result covers the destination on
        // both axes and overshoots on one. Example: a 4000x3000 source for a 1080x1920 target at
        // ORIENTATION_NORMAL gives max(0.27, 0.64) = 0.64, i.e. 2560x1920. At
        // ORIENTATION_ROTATE_90 the sides are compared crosswise, max(1080/3000, 1920/4000) =
        // 0.48, giving 1920x1440 before rotation and 1440x1920 after.
        float scale = 1.0f;
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
            case ExifInterface.ORIENTATION_UNDEFINED:
                // No 90 degree rotation
                scale = Math.max(dstWidth / (float)src.getWidth(),
                        dstHeight / (float)src.getHeight());
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_ROTATE_270:
            case ExifInterface.ORIENTATION_TRANSPOSE:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                // The 2 axis will be swapped at rotation, so swap the dests
                scale = Math.max(dstWidth / (float)src.getHeight(),
                        dstHeight / (float)src.getWidth());
                break;
            default:
                throw new IllegalArgumentException("Not a valid orientation!");
        }

        // The scale is pre-concatenated onto the orientation transform from ExifUtil, so pixels
        // are scaled first and then flipped or rotated. createBitmap sizes its output to the
        // transformed bounds, which is where width and height swap for the 90-degree cases.
        Matrix matrix = ExifUtil.getTransformationMatrix(orientation);
        matrix.preScale(scale, scale);

        // create the bitmap without filtering
        return Bitmap
                .createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);
    }

    /**
     * Crop bitmap to specified width and height.
     */
    public static Bitmap cropCenterBitmap(Bitmap src, int dstWidth, int dstHeight) {
        if (src == null || dstWidth < 0 || dstHeight < 0) {
            throw new IllegalArgumentException("Can not call method with null or negative values.");
        }

        // Only one axis is centred. When the source is wider than the target, the crop starts at y
        // 0 and takes a horizontally centred strip; for example, 1000x600 cropped to 600x600
        // starts at x 200. Otherwise it starts at x 0 and centres vertically. createBitmap throws
        // if the target exceeds the source on either axis.
        if (src.getWidth() > dstWidth) {
            return Bitmap.createBitmap(src,
                    (src.getWidth() - dstWidth) / 2,
                    0,
                    dstWidth,
                    dstHeight,
                    null,
                    false);
        } else {
            return Bitmap.createBitmap(src,
                    0,
                    (src.getHeight() - dstHeight) / 2,
                    dstWidth,
                    dstHeight,
                    null,
                    false);
        }
    }

    /**
     * Overwrites both fields of the caller's Point with the full bounds of the largest window the
     * system allows, so areas covered by system bars are included.
     */
    public static void getRealSize(Context context, Point size) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Rect windowMetrics = wm.getMaximumWindowMetrics().getBounds();
        size.x = windowMetrics.width();
        size.y = windowMetrics.height();
    }

    public static Point getDisplaySize(Display display, Context context) {
        Point displaySize = new Point();
        getRealSize(context, displaySize);

        // Swaps the measured sides when the display is turned by 90 or 270 degrees: bounds of
        // 2400x1080 read at ROTATION_90 are returned as 1080x2400, the same as at ROTATION_0.
        int rotation = display.getRotation();
        int width;
        int height;
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            width = displaySize.y;
            height = displaySize.x;
        } else {
            width = displaySize.x;
            height = displaySize.y;
        }
        return new Point(width, height);
    }

    public static Uri getPhotoUri(Context context) {
        return getPhotoUri("", context);
    }

    public static Uri getPhotoUri(String rootName, Context context) {
        String fileDir = context.getCacheDir().getAbsolutePath();
        // Only a path in the app cache directory is built; no file is created. An empty rootName
        // gives the current time in milliseconds plus .jpg, and any other rootName gives
        // rootName.jpg, so repeated calls with the same name point at the same file.
        String fileName = rootName.isEmpty() ? System.currentTimeMillis() + ".jpg" : rootName + ".jpg";
        return Uri.fromFile(new File(fileDir, fileName));
    }

    public static Uri getVideoUri(String extension, Context context) {
        return getVideoUri("", extension, context);
    }

    public static Uri getVideoUri(String rootName, String extension, Context context) {
        String fileDir = context.getCacheDir().getAbsolutePath();
        // The extension is expected without a dot, for example mp4 yields rootName.mp4; naming
        // otherwise follows getPhotoUri.
        String fileName = rootName.isEmpty() ? System.currentTimeMillis() + "." + extension : rootName + "." + extension;
        return Uri.fromFile(new File(fileDir, fileName));
    }

    public static File getExtVideoFileDir(Context context, Uri file) throws IOException {
        if (isExternalStorageDocument(file)) {
            return null;
        }
        // Returns null for documents from the external storage provider, for files the video table
        // already lists under the same path, and when no file name can be read. Otherwise it
        // copies the content into Movies/Messaging/ and returns the new file's path.
        // getFilePathFromUri must yield a path, or getFileSaveCountFromFilename throws
        // IOException.
        int count = getFileSaveCountFromFilename(
                context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,getFilePathFromUri(context,file));
        String fileName = MediaUtil.getFileNameFromUri(context, file);
        String mimeType = MediaUtil.getMimeType(context, file);
        if (fileName != null && count == 0) {
            String absolutePath = writeMediaFileToMediaProvider(
                    context, Environment.DIRECTORY_MOVIES, fileName, mimeType, file);

            if (absolutePath == null) {
                throw new IOException("failed to copy file to directory ");
            }
            return new File(absolutePath);
        } else {
            return null;
        }
    }

    /**
     * Returns a Bitmap with the current display's view which fits this view.
     * The view retrieved is *before* rotation of device, but after rotation of activity.
     *
     * @param view The current content view from activity
     * @param bm The bitmap to crop from.
     * @return The new bitmap with the current display view, null if context is null
     */
    public static Bitmap getDisplayStationaryBitmap(View view, Bitmap bm) {
        if (bm == null || view == null) {
            throw new IllegalArgumentException("Can not call method with null values.");
        }

        int bmHeight = bm.getHeight();
        int bmWidth = bm.getWidth();
        int viewHeight = view.getHeight();
        int viewWidth = view.getWidth();

        Context context = view.getContext();
        if (context == null) {
            if(DEBUG){
                LogUtil.d("context is null, cannot get window service");
            }
            return null;
        }
        WindowManager windowManager =
            (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int rotation = display.getRotation();
        int bottom;
        int top;
        int left;
        int right;
        Point displaySize = getDisplaySize(display, context);

        // Bitmap doesn't cover this screen.
        if (bmWidth < displaySize.x || bmHeight < displaySize.y) {
            throw new IllegalArgumentException(
                    "Bitmap (" + bmWidth + "x" + bmHeight + ") is smaller than display ("
                            + displaySize.x + "x" + displaySize.y + ").");
        }

        int rotDegrees;

        int[] xy = new int[2];
        view.getLocationOnScreen(xy);

        // Screen coordinates from getLocationOnScreen are mapped onto the unrotated bitmap's axes.
        // Under 90 and 270 degrees, the view's y offset and height become horizontal margins, and
        // its x offset and width become vertical ones. Example at ROTATION_0: a 1080x2400 bitmap
        // and a 1080x2200 view at screen position (0, 100) give left 0, right 0, top 100 and
        // bottom 100, i.e. a 1080x2200 crop at (0, 100) with no rotation.
        switch (rotation) {
            case Surface.ROTATION_90:
                rotDegrees = 270;
                left = bmWidth - (xy[1] + viewHeight);
                right = xy[1];
                top = xy[0];
                bottom = bmHeight - (xy[0] + viewWidth);
                break;
            case Surface.ROTATION_180:
                rotDegrees = 180;
                left = bmWidth - (xy[0] + viewWidth);
                right = xy[0];
                top = bmHeight - (xy[1] + viewHeight);
                bottom = xy[1];
                break;
            case Surface.ROTATION_270:
                rotDegrees = 90;
                left = xy[1];
                right = bmWidth - (xy[1] + viewHeight);
                top = bmHeight - (xy[0] + viewWidth);
                bottom = xy[0];
                break;
            case Surface.ROTATION_0:
            default:
                rotDegrees = 0;
                left = xy[0];
                right = bmWidth - (xy[0] + viewWidth);
                top = xy[1];
                bottom = bmHeight - (xy[1] + viewHeight);
                break;
        }

        Matrix matrix = new Matrix();
        matrix.setRotate(rotDegrees);
        // The crop size is what remains after removing opposite margins. Worked through, width
        // equals viewWidth at rotations 0 and 180 and viewHeight at 90 and 270, and height equals
        // the other view side.
        int width = bmWidth - (right + left);
        int height = bmHeight - (top + bottom);

        // Rotating the cropped region by rotDegrees turns it from the bitmap's axes into the
        // orientation the view is shown in; for 90 and 270 createBitmap swaps the output's width
        // and height.
        return Bitmap.createBitmap(bm, left, top, width, height, matrix, false);
    }

    /**
     * Load and resize image from Uri.
     *
     * @param context The context.
     * @param imageUri The uri to get the image from.
     * @param maxHeight The maximum image height to use.
     * @param maxWidth The maximum image width to use.
     * @return The loaded and resized bitmap.
     * @throws IOException If decoding of bitmap failed or if the bitmap can not be decoded.
     */
    private static Bitmap shrinkToDimension(Context context, Uri imageUri,
            int maxHeight, int maxWidth, int origHeight, int origWidth) throws IOException,
            ResizeException {
        Bitmap bitmap = null;
        InputStream is = null;
        ContentResolver cr = MediaUtil.getContentResolver(context);

        if (cr == null) {
            throw new IOException("Could not decode bitmap because cr is null");
        }

        // A null imageUri skips decoding entirely and the method returns null, bypassing the
        // decode-failure check below.
        if (imageUri != null) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                int height = -1;
                int width = -1;
                int widthSampleSize = 1;
                int heightSampleSize = 1;
                // An origHeight or origWidth of -1 means the bounds are unknown, so a bounds-only
                // decode reads them. That pass consumes the stream, which is why the stream is
                // closed and opened again for the real decode.
                if (origHeight == -1 || origWidth == -1) {
                    is = cr.openInputStream(imageUri);
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(is, null, options);
                    height = options.outHeight;
                    width = options.outWidth;
                    if (is != null) {
                        is.close();
                    }
                } else {
                    height = origHeight;
                    width = origWidth;
                }

                // Ceiling division gives the smallest subsampling that brings each side under its
                // limit, and a limit of 0 or less leaves that axis at 1. Example: 4000x3000 into
                // 640x480 gives (3000 + 479) / 480 = 7 and (4000 + 639) / 640 = 7.
                if (maxHeight > 0) {
                    heightSampleSize = (height + maxHeight - 1) / maxHeight;
                }

                if (maxWidth > 0) {
                    widthSampleSize = (width + maxWidth - 1) / maxWidth;
                }

                // BitmapFactory rounds inSampleSize down to a power of two, so a value of 7
                // decodes at 1/4. In the example that gives 1000x750, which still exceeds the
                // limits.
                options.inSampleSize = Math.max(heightSampleSize, widthSampleSize);
                options.inJustDecodeBounds = false;
                is = cr.openInputStream(imageUri);
                bitmap = BitmapFactory.decodeStream(is, null, options);

                // The exact fit happens here. The smaller of the per-axis ratios keeps the aspect
                // ratio, so 1000x750 into 640x480 uses min(480/750, 640/1000) = 0.64 and becomes
                // 640x480. The intermediate bitmap is recycled at once to free its pixels.
                if (bitmap != null) {
                    int scaledHeight = bitmap.getHeight();
                    int scaledWidth = bitmap.getWidth();
                    if ((maxHeight > 0 && scaledHeight > maxHeight)
                            || (maxWidth > 0 && scaledWidth > maxWidth)) {
                        float widthScale = 1.0f;
                        float heightScale = 1.0f;
                        if (maxHeight > 0 && scaledHeight > maxHeight) {
                            heightScale = maxHeight / (float) scaledHeight;
                        }

                        if (maxWidth > 0 && scaledWidth > maxWidth) {
                            widthScale = maxWidth / (float) scaledWidth;
                        }

                        float scale = Math.min(heightScale, widthScale);
                        height = (int) (scaledHeight * scale);
                        width = (int) (scaledWidth * scale);
                        Bitmap dest = Bitmap.createScaledBitmap(bitmap, width, height, false);
                        bitmap.recycle();
                        bitmap = dest;
                    }
                }

                if (DEBUG && bitmap != null) {
                    LogUtil.d("Image dimensions shrunk from ["
                            + origHeight
                            + ","
                            + origWidth
                            + "] to ["
                            + bitmap.getHeight()
                            + ","
                            + bitmap.getWidth()
                            + "]");
                }
            } catch (OutOfMemoryError e) {
                // out of memory
                throw new ResizeException(3);
            } finally {
                // Closes whichever stream was opened last, on every path. This includes the
                // out-of-memory path above, which is rethrown as ResizeException(3) so
                // resizeImageWithMemoryChecking can retry at a smaller size.
                MediaUtil.closeStream(is);
            }

            if (bitmap == null) {
                // Throw exception in case we were unable to decode the bitmap.
                // Otherwise we could return a NULL bitmap which could cause
                // null pointer exceptions.
                throw new IOException("Could not decode bitmap");
            }
        }

        return bitmap;
    }
    /**
     * Runs resizeImage with scaleBitmap forced to true. When that fails with ResizeException(3),
     * it retries with the next smaller named resolution. Any other resize error, IOException or
     * SecurityException reaches the caller unchanged.
     */
    public static Uri resizeImageWithMemoryChecking(Context context, Uri imageUri,
            int maxHeight, int maxWidth, boolean scaleBitmap, int maxFileSize, boolean isLocation,
            boolean hasLocationInformation)
            throws IOException, SecurityException, ResizeException {
        boolean retry;
        do {
            retry = false;
            try {
                return resizeImage(context, imageUri, maxHeight, maxWidth,
                        true, maxFileSize, isLocation, hasLocationInformation);
            } catch (ResizeException e) {
                // out of memory
                if (e.getResizeError() == 3) {
                    String lowResolution = null;
                    // Picks the largest entry that is smaller than the current limits on both
                    // axes. Example: with maxWidth 1600 and maxHeight 1200, the walk accepts VGA
                    // through SXGA+ and stops at UXGA (1600 is not below 1600), so the retry uses
                    // 1400x1050. A further out-of-memory drops to SXGA- (1280x1024), and so on.
                    // Once nothing below the limits remains, the error is rethrown, so the loop
                    // always ends.
                    for (Map.Entry<String, Pair<Integer, Integer>> resolution : resolutionMap
                            .entrySet()) {
                        int width = resolution.getValue().first;
                        int height = resolution.getValue().second;
                        if (width < maxWidth && height < maxHeight) {
                            lowResolution = resolution.getKey();
                        } else {
                            break;
                        }
                    }
                    if (lowResolution != null) {
                        retry = true;
                        LogUtil.e("Out of memory, try smaller resolution:"
                                + String.valueOf(lowResolution));
                        maxHeight = getResolutionHeight(lowResolution);
                        maxWidth = getResolutionWidth(lowResolution);
                    } else {
                        LogUtil.e("There is no retry policy for the image resizing exception.");
                        throw e;
                    }
                } else {
                    LogUtil.e("There is no retry policy for the image resizing exception.");
                    throw e;
                }
            }
        } while (retry);
        return null;
    }

    /**
     * Method copies the media resource specified by resourceUri to a URI pointing to the
     * applications temporary media cache directory.
     *
     * @return the resulting uri, or null if resizing failed
     */
    public static Uri copyUriToCache(Context context, Uri resourceUri, int viewHeight,
            int viewWidth, int maxSize, boolean scaleBitmap, boolean isLocation) {
        Uri smilImageUri = null;
        try {
           // The arguments are passed on with scaleBitmap forced to true. Any ResizeException,
           // IOException or SecurityException is dropped and shows up only as a null result.
           smilImageUri = resizeImage(context, resourceUri, viewHeight, viewWidth, true, maxSize,
                   false, isLocation);
        } catch (ResizeException | IOException | SecurityException e) {
        }
        return smilImageUri;
    }

    /**
     * Decides whether the image can be sent as it is or must be re-encoded, and returns the uri to
     * use. That is the input itself, a temporary measuring copy, a new file from
     * writeBitmapToFile, or null when a BMP cannot be decoded.
     */
    @SuppressWarnings("deprecation")
    private static Uri resizeImage(Context context, Uri imageUri, int maxHeight, int maxWidth,
            boolean scaleBitmap, int maxFileSize, boolean isLocation,
            boolean hasLocationInformation) throws IOException, SecurityException, ResizeException {
        Uri resizedImageUri = imageUri;
        InputStream is = null;
        ContentResolver cr = MediaUtil.getContentResolver(context);

        if (cr == null) {
            throw new IOException("Could not decode bitmap because cr is null");
        }

        try {
            is = cr.openInputStream(imageUri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            int scaledHeight = maxHeight;
            int scaledWidth = maxWidth;
            // The limits are turned to match the image's orientation: the longer limit goes to the
            // image's longer side, and square images count as portrait. Example: limits 640 and
            // 480 give a 480-wide, 640-tall box for a 3000x4000 portrait image and a 640x480 box
            // for a 4000x3000 landscape one.
            if (scaleBitmap) {
                scaledHeight = Math.max(maxWidth, maxHeight);
                scaledWidth = Math.min(maxWidth, maxHeight);

                if (options.outHeight < options.outWidth) {
                    scaledHeight = Math.min(maxWidth, maxHeight);
                    scaledWidth = Math.max(maxWidth, maxHeight);
                }
            }
            // getUriFileSize returns -1 when the provider cannot report a size. In that case the
            // image is fully decoded and re-compressed at quality 100 into the cache directory,
            // purely to learn a size, and that file replaces imageUri in all later steps.
            long fileSz = getUriFileSize(context, imageUri);
            // File size unknown: write the decoded image to a temporary file to get a size
            if (fileSz < 0) {
                ContentResolver contentResolver = MediaUtil.getContentResolver(context);
                // Decode the bitmap to get the image
                BitmapFactory.Options optionsBitmap = new BitmapFactory.Options();
                optionsBitmap.inJustDecodeBounds = false;
                InputStream inputStream = contentResolver.openInputStream(imageUri);
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, optionsBitmap);
                inputStream.close();
                if (bitmap == null) {
                    throw new IOException("Could not decode bitmap");
                }
                // Fetch the compress format and create a temporary file using
                // this info
                Bitmap.CompressFormat compressFormat = getCompressFormat(context, imageUri, bitmap);
                File tempFile = File.createTempFile("mms_content", getFileExtensionFromMimeType(getMimeType(context,
                        imageUri)), getImgTempDir(context));
                OutputStream os = new FileOutputStream(tempFile);
                // Compress the bitmap to get the compressed file
                if (bitmap.compress(compressFormat, 100, os)) {
                    resizedImageUri = Uri.fromFile(tempFile);
                }
                os.close();
                // Update the file size
                fileSz = getUriFileSize(context, resizedImageUri);
            }
            // A size of 0 or less never meets the size requirement, so an empty or still
            // unmeasurable file is re-encoded instead of being passed through. The dimension test
            // uses the bounds read at the start.
            boolean fileSizeReq = (fileSz <= maxFileSize && fileSz > 0);
            boolean dimensionReq = (options.outHeight <= scaledHeight && options.outWidth <= scaledWidth);
            // Passing through also requires that the caller allows location data or that the file
            // carries none. Otherwise the image falls to the last branch and is re-encoded, and
            // writeBitmapToFile copies GPS tags only when hasLocationInformation is true.
            if (fileSizeReq && dimensionReq &&
                    (hasLocationInformation || !hasLocationInformation(resizedImageUri, context))) {
                String type = getMimeType(context, resizedImageUri);

                // A fitting BMP is still decoded and re-encoded, because writeBitmapToFile writes
                // only JPEG or PNG. Other known types keep the uri as it is, and an unknown type
                // is treated as undecodable.
                if (type != null && isBmpImageType(type)) {
                    closeStream(is);
                    is = cr.openInputStream(resizedImageUri);
                    options.inJustDecodeBounds = false;
                    Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
                    if (bitmap != null) {
                        resizedImageUri = writeBitmapToFile(
                                context,
                                bitmap,
                                resizedImageUri,
                                isLocation ? "location_" : "mms_img",
                                maxFileSize, fileSz, hasLocationInformation);
                    } else {
                        resizedImageUri = null;
                    }
                } else if (type == null) {
                    throw new IOException("Could not decode bitmap");
                }
            } else if (!dimensionReq) {
                    // Too large in either dimension, whatever the file size. shrinkToDimension
                    // receives the bounds already known and so skips its own bounds pass; its
                    // bitmap is then compressed to the byte limit.
                    final Bitmap bitmap = shrinkToDimension(context, resizedImageUri, scaledHeight,
                            scaledWidth, options.outHeight, options.outWidth);
                    if (bitmap == null) {
                        throw new IOException("Could not decode bitmap");
                    }

                    resizedImageUri = writeBitmapToFile(
                            context,
                            bitmap,
                            resizedImageUri,
                            isLocation ? "location_" : "mms_img",
                            maxFileSize, fileSz, hasLocationInformation);

            } else {
                // Dimensions fit but the size does not, the size is zero, or location data has to
                // be dropped. The image is decoded at full size and writeBitmapToFile lowers the
                // quality until it fits.
                closeStream(is);
                is = cr.openInputStream(resizedImageUri);
                options.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);

                if (bitmap == null) {
                    throw new IOException("Could not decode bitmap");
                }

                resizedImageUri = writeBitmapToFile(
                        context,
                        bitmap,
                        resizedImageUri,
                        isLocation ? "location_" : "mms_img",
                        maxFileSize, fileSz, hasLocationInformation);
            }
        } catch (OutOfMemoryError e) {
            // out of memory
            throw new ResizeException(3);
        } finally {
            // The catch above turns an OutOfMemoryError from any decode in this method into
            // ResizeException(3), the one error resizeImageWithMemoryChecking retries.
            MediaUtil.closeStream(is);
        }

        return resizedImageUri;
    }

    /**
     * Copies the GPS tags present on the source image into the EXIF block of the file at
     * targetLocation. The source is first copied byte by byte to a temporary file in the default
     * temporary directory, because ExifInterface is opened here by path. That copy is deleted
     * after saving. Every IOException is swallowed.
     */
    private static void copyLocationInformationToResizedImage(Uri imageUri,
            String targetLocation, Context context) {
        ContentResolver contentResolver = MediaUtil.getContentResolver(context);
        if (contentResolver == null) {
            LogUtil.w("Cannot perform copyLocationInformationToResizedImage");
            return;
        }
        InputStream inputStream = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;

        try {
            inputStream = contentResolver.openInputStream(imageUri);

            File tmpFile = File.createTempFile(System.currentTimeMillis() + "", ".tmp");

            fos = new FileOutputStream(tmpFile);

            byte[] buffer = new byte[2048];
            int length;
            bos = new BufferedOutputStream(fos, 2048);

            while ((length = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, length);
            }

            bos.flush();
            fos.flush();

            ExifInterface inFile = new ExifInterface(tmpFile.getAbsolutePath());

            ExifInterface outFile = new ExifInterface(targetLocation);

            // A tag is written only when the source has it; tags the source lacks keep whatever
            // value the target already has.
            if (inFile.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF) != null) {
                outFile.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF,
                        inFile.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF));
            }
            if (inFile.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) != null) {
                outFile.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF,
                        inFile.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
            }
            if (inFile.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF) != null) {
                outFile.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF,
                        inFile.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
            }
            if (inFile.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null) {
                outFile.setAttribute(ExifInterface.TAG_GPS_LATITUDE,
                        inFile.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
            }
            if (inFile.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) != null) {
                outFile.setAttribute(ExifInterface.TAG_GPS_LONGITUDE,
                        inFile.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
            }
            if (inFile.getAttribute(ExifInterface.TAG_GPS_ALTITUDE) != null) {
                outFile.setAttribute(ExifInterface.TAG_GPS_ALTITUDE,
                        inFile.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
            }
            if (inFile.getAttribute(ExifInterface.TAG_GPS_DATESTAMP) != null) {
                outFile.setAttribute(ExifInterface.TAG_GPS_DATESTAMP,
                        inFile.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
            }
            // setAttribute changes only the in-memory EXIF data, and saveAttributes rewrites the
            // target file with it; nothing reaches disk before this call.
            outFile.saveAttributes();

            if (!tmpFile.delete()) {
                throw new IOException("Could not delete temporary file");
            }
        } catch (IOException e) {
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                LogUtil.w("Caught Exception: " + e.getMessage());
            }
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (Exception e) {
                LogUtil.w("Caught Exception: " + e.getMessage());
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                LogUtil.w("Caught Exception: " + e.getMessage());
            }

        }

    }

    /**
     * Returns true only when the image's EXIF holds a latitude and longitude that ExifInterface
     * can parse. A null resolver surfaces as FileNotFoundException, and other IOExceptions
     * propagate. The temporary copy is deleted in the finally block whether or not reading
     * succeeded.
     */
    public static boolean hasLocationInformation(Uri imageUri, Context context)
            throws IOException {
        InputStream inputStream = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        File tmpFile = null;
        try {
            try {
                inputStream = context.getContentResolver().openInputStream(imageUri);
            } catch (NullPointerException e) {
                throw new FileNotFoundException();
            }
            tmpFile = File.createTempFile(System.currentTimeMillis() + "has", ".tmp");
            fos = new FileOutputStream(tmpFile);
            byte[] buffer = new byte[2048];
            int length;
            bos = new BufferedOutputStream(fos, 2048);
            while ((length = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, length);
            }
            bos.flush();
            fos.flush();
            ExifInterface inFile = new ExifInterface(tmpFile.getAbsolutePath());
            float[] latlong = new float[2];
            // The array only receives the coordinates; the method uses just the boolean result.
            return inFile.getLatLong(latlong);
        } finally {
            if (tmpFile != null) {
                if (tmpFile.delete()) {
                    if (DEBUG) {
                        LogUtil.v("Cleaned up temporary file");
                    }
                }
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                LogUtil.w("Caught Exception: " + e.getMessage());
            }
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (Exception e) {
                LogUtil.w("Caught Exception: " + e.getMessage());
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                LogUtil.w("Caught Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Method to get the time duration of a media resource, such as a video or an audio file.
     * @return duration in miliseconds
     * @throws ParseDataException if the media resource could not be parsed for the duration.
     */
    public static long getMediaDuration(Context context,
            Uri mediaUri) throws ParseDataException {
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try {
            metaRetriever.setDataSource(context, mediaUri);
            // extractMetadata returns null when no duration is known, and Long.parseLong(null)
            // throws NumberFormatException, so that case also becomes ParseDataException.
            // SecurityException is caught before RuntimeException because it is a subclass and
            // would otherwise get the generic message.
            return Long.parseLong(
                            metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (NumberFormatException e) {
            throw new ParseDataException("Could not get duration from media metadata", e);
        } catch (SecurityException e) {
            throw new ParseDataException("Not allowed to access Uri", e);
        } catch (RuntimeException e) {
            throw new ParseDataException("Media not supported by device", e);
        } finally {
            try {
                // Runs on every path, so the retriever's native resources are released even after
                // a failed parse.
                metaRetriever.release();
            } catch (IOException e) {
                // Nothing more to free.
            }
        }
    }

    private static long estimateCompressedVideoSize(Context context, Uri rgRawUri) {
        try {
            // A video whose smallest side is at most 480 is not transcoded, so its raw size is the
            // estimate; a larger one is estimated from its duration alone.
            if (!isVideoResizeNeeded(context, rgRawUri)) {
                return getUriFileSize(context, rgRawUri);
            }
            // Example: 60000 ms gives 60000 * 1331072 / 8000 = 9983040 bytes, about 9.5 MB,
            // whatever the source's own bitrate. If the resolution or duration cannot be parsed,
            // the raw size is used instead.
            long duration = getMediaDuration(context, rgRawUri);
            // size in bytes of the duration (ms) at 1331072 bit/s
            return duration * 1331072L / 8000L;
        } catch (ParseDataException e) {
            LogUtil.log("Could not estimate compressed size for "
                    + rgRawUri.toString()).flushAsError();
        }
        return getUriFileSize(context, rgRawUri);
    }

    /*
     * Calculate an estimate how much an image rg will be compressed.
     * The temporary resized file is deleted again after measuring its size.
     */
    private static long estimateCompressedImageSize(Context context, ImFileApi fileApi,
            Uri rgRawUri) {
        long rawFileSize = getUriFileSize(context, rgRawUri);
        try {
            // A scale factor of 1 means the file API would leave the image as it is, so the raw
            // size is returned without resizing anything.
            int scaleFactor = fileApi.getRecommendedScaleFactor(rgRawUri);

            if (scaleFactor == 1) {
                return rawFileSize;
            }

            // Since we actually need to "compress" the image to know the resulting image size
            // we will end up generating a temporary resized file
            Uri resizedImage = fileApi.resizeImage(rgRawUri, scaleFactor);
            long resizedSize = getUriFileSize(context, resizedImage);
            File temporaryResizedImage = new File(new URI(resizedImage.toString()));
            boolean result = temporaryResizedImage.delete();
            if (!result) {
                LogUtil.log("Failed to delete temporary file"
                        + rgRawUri.toString()).flushAsError();
            }
            return resizedSize;
        } catch (ImServiceException | URISyntaxException e) {
            LogUtil.log("Could not calculate compressed size for " + rgRawUri.toString())
                    .flushAsError();
        }

        // If something fails, just return the original file size
        return rawFileSize;
    }

    /*
     * Estimates the total size of the given media after compression.
     */
    public static long getDefaultCompressionEstimate(Context context, ImFileApi fileApi,
            List<Uri> media) {
        long compressedImageSize = 0;
        for (Uri rgRawUri : media) {
            String rgRawMimeType = getMimeType(context, rgRawUri);
            // Each uri is classified by mime type. Videos use the bitrate estimate, images other
            // than GIF use the measured resize, and GIFs fall through to the raw size.
            // getUriFileSize yields -1 for an unreadable entry, and that value is added as it is.
            if (ContentType.isVideoType(rgRawMimeType)) {
                compressedImageSize += estimateCompressedVideoSize(context, rgRawUri);
            } else if (ContentType.isImageType(rgRawMimeType)
                    && !"image/gif".equals(rgRawMimeType)) {
                compressedImageSize += estimateCompressedImageSize(context, fileApi, rgRawUri);
            } else {
                // Other media is counted with its raw file size
                compressedImageSize += getUriFileSize(context, rgRawUri);
            }
        }
        return compressedImageSize;
    }
    /**
     * Resize videos whose smallest side exceeds the target resolution. Calls listener when
     * compression is completed.
     *
     * @param context  The context.
     * @param mediaUris uris to videos to resize.
     * @param listener VideoResizeProgressListener to notify
     */
    public static void resizeVideo(Context context, List<Uri> mediaUris,
            VideoResizeProgressListener listener) {
        // One transcoder, set to a 640x480 target, 1200000 bit/s video bitrate and kept aspect
        // ratio, is reused for every uri.
        TransCoder transcoder = new TransCoder();
        transcoder.mWidth = 640;
        transcoder.mHeight = 480;
        transcoder.mVideoBitrate = 1200000;
        transcoder.mKeepAspectRatio = true;

        LOOP: for (Uri uri : mediaUris) {
            String mimeType = getMimeType(context, uri);
            // Non-video entries, and videos that are already small enough, are reported as
            // completed with their own uri. The listener therefore sees results in list order.
            if (!ContentType.isVideoType(mimeType)) {
                listener.onVideoResizeCompleted(uri);
                continue LOOP;
            }
            try {
                if (!isVideoResizeNeeded(context, uri)) {
                    listener.onVideoResizeCompleted(uri);
                    continue LOOP;
                }
            } catch (ParseDataException e) {
                // If the resolution cannot be read, the video is transcoded anyway rather than
                // passed through.
                LogUtil.log("Could not get resolution for "
                        + uri.toString() + ". Trying to resize.").flushAsError();
            }

            Uri dstUri;

            try {
                // The duration is read before onStartVideoResize, so a video whose duration cannot
                // be parsed is never handed to the transcoder.
                long duration = getMediaDuration(context, uri);
                listener.onStartVideoResize(uri, duration);
                dstUri = transcoder.transcode(context, uri, listener);
            } catch (TranscodingFailedException e) {
                if (DEBUG) {
                    LogUtil.d(e.toString());
                    LogUtil.log("Problem while transcoding the file. Original file will be used: "
                            + uri).flushAsDebug();
                }
                // Every failure path reports the file name through onVideoResizeFailed and ends
                // the whole call, so the uris after the failing one get no callback at all.
                handleResizeFailure(context, listener, uri);
                return;
            } catch (CompressionFailedException e) {
                if (DEBUG) {
                    LogUtil.d(e.toString());
                    LogUtil.log("Problem while compressing the file. Original file will be used: "
                            + uri).flushAsDebug();
                }
                handleResizeFailure(context, listener, uri);
                return;
            } catch (ParseDataException e) {
                if (DEBUG) {
                    LogUtil.d(e.toString());
                    LogUtil.log("Failed to get duration of video. Original file will be used: "
                            + uri).flushAsDebug();
                }
                handleResizeFailure(context, listener, uri);
                return;
            }

            if (dstUri == null) {
                new TranscodingFailedException("Unknown");
                handleResizeFailure(context, listener, uri);
                return;
            }

            // On success the listener receives the transcoded uri in place of the original.
            listener.onVideoResizeCompleted(dstUri);
        }
    }

    /**
     * The listener gets a display name rather than the uri. getFileNameFromUri can throw
     * IllegalArgumentException for unknown schemes or missing rows, and that exception would
     * escape resizeVideo.
     */
    private static void handleResizeFailure(Context context,
            VideoResizeProgressListener listener, Uri uri) {
        String fileName = getFileNameFromUri(context, uri);
        listener.onVideoResizeFailed(fileName);
    }

    private static boolean isVideoResizeNeeded(Context context, Uri videoUri)
            throws ParseDataException {
        int smallestSide = getSmallestVideoFrameSide(context, videoUri);
        // The limit is the smaller side of the 640x480 transcoder target, 480. Example: 1280x720
        // has a smallest side of 720, which is above 480, so it is resized; 640x480 and 480x854
        // are not.
        int limit = Math.min(480, 640);
        return smallestSide > limit;
    }

    private static int getSmallestVideoFrameSide(Context context, Uri videoUri)
            throws ParseDataException {
        MediaMetadataRetriever metadata = new MediaMetadataRetriever();
        metadata.setDataSource(context, videoUri);
        String heightStr = metadata
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String widthStr = metadata
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        int width;
        int height;
        // Missing width or height metadata comes back as null and fails parseInt, so it is
        // reported as ParseDataException. Taking the smaller side gives the same answer for the
        // portrait and landscape forms of one resolution.
        try {
            height = Integer.parseInt(heightStr);
            width = Integer.parseInt(widthStr);
        } catch (NumberFormatException e) {
            throw new ParseDataException(
                    "Could not retrieve resolution values from the videos metadata", e);
        }
        int smallestSide = Math.min(height, width);
        return smallestSide;
    }

    public static Uri resizeImage(Uri rawImageUri, ImFileApi fileApi) throws ImServiceException {
        // The file API chooses the scale factor, and 1 returns the input uri untouched. An
        // OutOfMemoryError while resizing is rethrown as ImUnableToResizeImageException with the
        // factor in its message.
        int scaleFactor = fileApi.getRecommendedScaleFactor(rawImageUri);
        if (scaleFactor == 1) {
            if (DEBUG) {
                LogUtil.log("Image was already within required dimension.")
                        .add(rawImageUri).flushAsDebug();
            }
            return rawImageUri;
        }
        try {
            Uri resizedImage = fileApi.resizeImage(rawImageUri, scaleFactor);
            if (DEBUG) {
                LogUtil.log("ImageModel created with scale factor ")
                        .add(scaleFactor)
                        .add(" for ")
                        .add(rawImageUri).flushAsDebug();
            }
            return resizedImage;
        } catch (OutOfMemoryError e) {
            throw new ImUnableToResizeImageException("Out of memory when resizing image with scale"
                    + " factor " + scaleFactor + "!");
        }
    }

    /**
     * Resize list of images.
     *
     * @param rawImageUris A list of references to the capped images to re-size.
     * @return the list of re-sized images, with non-image uris unchanged.
     */
    public static List<Uri> resizeAllImages(Context context, List<Uri> rawImageUris,
            ImFileApi fileApi)
            throws ImServiceException {
        List<Uri> resizedImages = new ArrayList<>();

        // The output keeps the input's order and length: each image-typed uri is replaced by its
        // resized version and every other uri is copied through. The first ImServiceException
        // aborts the whole list.
        for (Uri rgRawUri : rawImageUris) {
            String rgRawMimeType = getMimeType(context, rgRawUri);
            if (ContentType.isImageType(rgRawMimeType)) {
                Uri resizedImage = resizeImage(rgRawUri, fileApi);
                resizedImages.add(resizedImage);
            } else {
                resizedImages.add(rgRawUri);
            }
        }

        return resizedImages;
    }

    private static Bitmap.CompressFormat getCompressFormat(Context context, Uri uri, Bitmap bm) {
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        // JPEG is the default. PNG is chosen only when the decoded bitmap has an alpha channel and
        // the source type is image/png or the large sticker type. A PNG without alpha therefore
        // becomes JPEG, and a transparent image of any other type is written as JPEG too.
        if (bm != null && bm.hasAlpha()) {
            String rgMimeType;
            if (!TextUtils.isEmpty(rgMimeType = MediaUtil.getMimeType(context, uri))
                    && ("image/png".equalsIgnoreCase(rgMimeType)
                    || "image/x-somc-sticker-large".equalsIgnoreCase(rgMimeType))) {
                compressFormat = Bitmap.CompressFormat.PNG;
            }
        }
        return compressFormat;
    }

    /**
     * Compresses bm into a new temporary file in the cache directory and returns its file uri. It
     * repeats with lower JPEG quality, or halved PNG sides, until the file is at most
     * maxAllowedSize bytes. On success, and on the failures decided after the loop, the bitmap is
     * recycled. Code 1 covers a null bitmap, a failed compress and a leftover that cannot be
     * deleted; code 2 means quality or PNG size ran out.
     */
    private static Uri writeBitmapToFile(
            Context context,
            Bitmap bm,
            Uri source,
            String dstFilePrefix,
            int maxAllowedSize,
            long origFileSz,
            boolean locationInfoExist) throws IOException, ResizeException {
        Bitmap.CompressFormat compressFormat;
        Bitmap originalBitmap = bm;

        int quality = 100;
        Uri thumbnail = null;

        if (bm == null) {
            throw new ResizeException(1);
        }
        compressFormat = getCompressFormat(context, source, bm);
        // The uncompressed size, rows times bytes per row, taken before rotation;
        // computeMaxQuality measures compression ratios against it. Example: 2000x1500 ARGB_8888
        // gives 1500 * 8000 = 12000000 bytes.
        long bmpFileSize = (long)bm.getHeight() * (long)bm.getRowBytes();
        if (source != null) {
            // The source's EXIF orientation is applied to the pixels, so the bitmap that gets
            // compressed is already upright.
            Matrix matrix = ExifUtil.getTransformationMatrix(ExifUtil.getOrientation(context, source));
            if (!matrix.isIdentity()) {
                if (LogUtil.DEBUG_LOG) {
                    LogUtil.d("Rotating image");
                }
                Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(),
                        matrix, false);
                if (rotated != null) {
                    bm.recycle();
                } else {
                    rotated = originalBitmap;
                }
                bm = rotated;
            }
        }

        if (bm != originalBitmap) {
            originalBitmap.recycle();
        }

        if (DEBUG) {
            LogUtil.i("writeBitmapToFile, Starting compression");
            LogUtil.i("writeBitmapToFile, " + "Bmp file size (kB): " + (bmpFileSize / 1024));
            LogUtil.i("writeBitmapToFile, " + "File size on disc (kB): " +
                    (origFileSz / 1024));
            LogUtil.i("writeBitmapToFile, " + "Max file size (kB): " + maxAllowedSize / 1024);
            LogUtil.i("writeBitmapToFile, " + "width, height: " + bm.getWidth() + ","
                    + bm.getHeight());
        }

        ComprRatio cr = new ComprRatio();
        boolean isPngBitmap = (compressFormat == Bitmap.CompressFormat.PNG) ? true : false;
        String fileExtension = isPngBitmap ? ".png" : ".jpg";
        File dstFile = null;
        FileOutputStream fos = null;
        long resultSize = 1;

        // Each attempt creates a new temporary file named from dstFilePrefix and the chosen
        // extension, and the loop runs as long as the next quality is 0 or above.
        do {
            fos = null;
            try {
                dstFile = File.createTempFile(dstFilePrefix, fileExtension,
                        MediaUtil.getImgTempDir(context));

                fos = new FileOutputStream(dstFile);
                // A failed compress leaves the loop with a non-negative quality, which after the
                // loop maps to ResizeException(1).
                if (!bm.compress(compressFormat, quality, fos)) {
                    break;
                }
                resultSize = dstFile.length();
                if (resultSize <= maxAllowedSize) {
                    thumbnail = Uri.fromFile(dstFile);
                    break;
                }

                // check if we have reached the minimum resolution
                if (isPngBitmap) {
                    // PNG ignores the quality argument of compress, so for PNG each oversized
                    // attempt halves both sides instead, and a side below 240 ends with
                    // ResizeException(2). Example: 1000x800 can be halved once to 500x400; halving
                    // again to 250x200 is refused because 200 is below 240.
                    int width = bm.getWidth() / 2;
                    int height = bm.getHeight() / 2;
                    if (width < 240 || height < 240) {
                        //not possible to resize any further
                        if(LogUtil.DEBUG_LOG) {
                            LogUtil.d("Reached minimum resolution, cannot reduce to "
                                    + width + ", " + height);
                        }
                        throw new ResizeException(2);
                    }
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(bm, width, height, false);
                    if (resizedBitmap != null && resizedBitmap != bm) {
                        bm.recycle();
                    }
                    bm = resizedBitmap;
                }

                // The next quality comes from computeMaxQuality, which reads and updates cr; a
                // result of -1 ends the loop.
                quality = computeMaxQuality(resultSize, bmpFileSize, quality, maxAllowedSize, cr);
            } finally {
                closeStream(fos);
                // Runs after every attempt, inside finally. For JPEG output with location allowed,
                // the source's GPS tags are copied into the file just written, so a returned file
                // already carries them.
                if (source != null && locationInfoExist && dstFile != null && !isPngBitmap) {
                    copyLocationInformationToResizedImage(source, dstFile.getAbsolutePath(), context);
                }
            }
        } while (quality >= 0);

        // The current bitmap, whether the original, the rotated copy or a halved PNG, is recycled
        // here whether or not a file fitted.
        bm.recycle();

        if(DEBUG) {
            LogUtil.i("writeBitmapToFile, " + "Compression ended");
        }

        // A set thumbnail means success. Otherwise the last temporary file is deleted, and the
        // error depends on why the loop ended. Code 2 means computeMaxQuality gave up (quality
        // below 0); code 1 means compress failed or the deletion did not succeed.
        if (thumbnail != null) {
            if(DEBUG) {
                LogUtil.d("writeBitmapToFile, Image compressed (from "
                        + (origFileSz / 1024) + "kB to " + (resultSize / 1024)
                        + "kB), to satisfy max size argument ("
                        + (maxAllowedSize / 1024) + "kB), quality level: "
                        + quality);
            }
        } else if (!dstFile.delete()) {
            throw new ResizeException(1);
        } else  {
            if (quality < 0) {
                if(DEBUG) {
                    LogUtil.d("writeBitmapToFile, Resize criteria not met, Q="
                            + String.valueOf(quality));
                }
                throw new ResizeException(2);
            } else {
                if(DEBUG) {
                    LogUtil.d("writeBitmapToFile, Unknown resize error, Q="
                            + String.valueOf(quality));
                }
                throw new ResizeException(1);
            }
        }

        return thumbnail;
    }

    /**
     * Estimates the next compression quality to try so that the result fits maxAllowedSize.
     *
     * @return the next quality level, or -1 if no further attempt should be made
     */
    private static int computeMaxQuality(long resultSize, long bmpFileSize, int quality,
            int maxAllowedSize, ComprRatio cr) {
        // No further attempt is possible at quality 0, and no ratio can be formed when a size is
        // zero or negative; -1 stops the caller's loop.
        if (quality == 0 || resultSize <= 0 || maxAllowedSize <= 0) {
            return -1;
        }
        // Ratios are uncompressed size over file size: currentRatio is what the last attempt
        // reached, and targetRatio is what the limit demands. Example: 12000000 bytes compressed
        // to 1500000 gives 8, and a 300000-byte limit needs 40.
        double currentRatio = (double) bmpFileSize / resultSize;
        double targetRatio = (double) bmpFileSize / maxAllowedSize;
        if (quality < 100) {
            // A quality equal to cr.prevQuality means this is the first measurement after the
            // initial estimate, so only its ratio is stored. Later calls set dirCoeff to the ratio
            // change per quality step between the last two attempts. Example: ratio 20 at quality
            // 89, then 30 at quality 81, gives (30 - 20) / (89 - 81) = 1.25.
            if (quality == cr.prevQuality) {
                cr.prevComprRatio = currentRatio;
            } else {
                cr.dirCoeff = (currentRatio - cr.prevComprRatio) / (cr.prevQuality - quality);
                cr.prevComprRatio = currentRatio;
                cr.prevQuality = quality;
            }
        } else {
            // first attempt: estimate the quality from the current compression ratio
            cr.dirCoeff = Math.pow(currentRatio, 3.0) * -0.0054
                    + Math.pow(currentRatio, 2.0) * 0.1687 - 0.915 * currentRatio + 1.83;
            double offset = Math.pow(currentRatio, 2.0) * 0.0213 + 1.23 * currentRatio - 0.422;
            cr.dirCoeff = Math.max(cr.dirCoeff, 0.05);
            // Example with currentRatio 8 and targetRatio 40: dirCoeff = -2.7648 + 10.7968 - 7.32
            // + 1.83 = 2.542 and offset = 1.3632 + 9.84 - 0.422 = 10.7812. Then (10.7812 - 40) /
            // 2.542 + 100 = 88.5, so the next attempt uses quality 89. The estimate is clamped to
            // 10..100, and if it comes out as 100 the step rule below is used instead.
            cr.prevQuality = (int) Math.round(Math.max(Math.min((Math.max(offset, 0.0)
                    - targetRatio) / cr.dirCoeff + 100.0, 100.0), 10.0));
            if (cr.prevQuality != 100) {
                return cr.prevQuality;
            }
        }
        // The 0.05 floor keeps the divisor positive when the ratio did not rise between attempts.
        cr.dirCoeff = Math.max(cr.dirCoeff, 0.05);
        // Each later step moves down by the ratio gap divided by dirCoeff, by at least 2 and at
        // most half the current quality, and never below 0. Example: at quality 89 with ratio 20
        // against 40 and dirCoeff 2.542, the step is round(7.87) = 8, giving 81.
        return Math.max(quality - (int) Math.round(Math.max(Math.min((targetRatio - currentRatio)
                / cr.dirCoeff, quality / 2.0), 2.0)), 0);
    }

    public static File getTempDir(Context context) {
        // getExternalFilesDir creates the directory when needed and returns null when shared
        // storage is unavailable, so callers must handle null.
        File tempDir = context.getExternalFilesDir("xms_temp_dir");
        return tempDir;
    }

    public static File getEventsTempDir(Context context) {
        return new File(context.getCacheDir().getAbsolutePath());
    }

    /**
     * The app cache directory, where resizeImage and writeBitmapToFile put their temporary images;
     * the system may clear it when storage runs low.
     */
    public static File getImgTempDir(Context context) {
        return new File(context.getCacheDir().getAbsolutePath());
    }

    private static String writeMediaFileToMediaProvider(Context context, String folderName,
                String mediaFileName, String mimeType, Uri uri) throws IOException {
        ContentResolver contentResolver = context.getContentResolver();
        // The collection follows the folder: Pictures goes to images, Movies to video and anything
        // else to downloads. The file lands under folderName/Messaging/ on shared storage.
        Uri MediaCollection = folderName.equals(Environment.DIRECTORY_PICTURES)
                ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : folderName.equals(Environment.DIRECTORY_MOVIES)
                        ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        Uri insertedUri = null;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, mediaFileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName + "/Messaging/");
        values.put(MediaStore.MediaColumns.TITLE, mediaFileName);
        // DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds, as MediaStore defines
        // these two columns.
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
        // IS_PENDING 1 keeps the new entry hidden from other apps while bytes are copied. It is
        // cleared only after the copy, so no half-written file becomes visible.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        try {
            insertedUri = contentResolver.insert(MediaCollection, values);
            if (insertedUri == null) {
                throw new IOException("failed to copy file to directory " + insertedUri);
            }

            ParcelFileDescriptor pdf = context.getContentResolver().openFileDescriptor(insertedUri, "w");

            FileOutputStream outStream = new FileOutputStream(pdf.getFileDescriptor());
            InputStream inStream = context.getContentResolver().openInputStream(uri);
            byte[] buff = new byte[8000]; // buffer size
            boolean endOfStream = false;
            while (!endOfStream) {
                int bytes = inStream.read(buff);
                if (bytes == -1) {
                    // End of stream reached
                    endOfStream = true;
                } else {
                    // Continue copying
                    outStream.write(buff, 0, bytes);
                }
            }
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            contentResolver.update(insertedUri, values, null, null);
            outStream.close();
            inStream.close();
            pdf.close();
        } catch (Exception e) {
            throw new IOException("failed to copy file to directory " + e.getMessage());
        }
        // Any failure, including a null insert, comes out as IOException. The value returned is
        // the DATA path read back from MediaStore, which is null when the query gives no cursor.
        return getRealPathFromURI(context, insertedUri);
    }
    private static String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            // Reads the DATA column of the first row. The images constant names the same column as
            // MediaColumns.DATA, so this also works for video and download entries.
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor == null) {
                return null;
            }
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    public static long getUriFileSize(Context context, Uri uri) {
        // -1 means the size is unknown. It is returned for a null context, a null descriptor or a
        // missing file, and getStatSize itself also returns it when the provider cannot tell.
        long fileSize = -1;

        ContentResolver cr = MediaUtil.getContentResolver(context);
        if (cr == null) {
            return fileSize;
        }

        ParcelFileDescriptor fd = null;
        try {
            fd = cr.openFileDescriptor(uri, "r");
            if (fd == null) {
                return fileSize;
            }
            fileSize = fd.getStatSize();
        } catch (FileNotFoundException e) {
            LogUtil.w("Caught FileNotFoundException: " + e.getMessage());
        } finally {
            if (fd != null) {
                try {
                    fd.close();
                } catch (IOException e) {
                    LogUtil.w("Caught IOException: " + e.getMessage());
                }
            }
        }
        return fileSize;
    }

    public static String getFileNameFromUri(Context context, Uri uri) {
        String scheme = uri.getScheme();
        // file uris need no query, since the last path segment is the name. An empty scheme yields
        // null, and a scheme other than file or content throws IllegalArgumentException.
        if ("file".equals(scheme)) {
            return uri.getLastPathSegment();
        }

        ContentResolver contentResolver = MediaUtil.getContentResolver(context);
        if (contentResolver == null || TextUtils.isEmpty(scheme)) {
            return null;
        }

        Cursor cursor = null;
        try {
            if ("content".equals(scheme)) {
                cursor = contentResolver.query(uri, null, null, null, null, null);
            } else {
                throw new IllegalArgumentException("Uri contains unknown scheme: " + uri);
            }

            if (cursor != null && cursor.moveToFirst()) {
                int idx = -1;
                // Parts in the MMS provider keep their name in the part NAME column, and every
                // other provider is asked for DISPLAY_NAME. A row without the chosen column, or no
                // row at all, throws IllegalArgumentException instead of returning null.
                if (Telephony.Mms.CONTENT_URI.getAuthority().equalsIgnoreCase(uri.getAuthority())) {
                    idx = cursor.getColumnIndex(Telephony.Mms.Part.NAME);
                } else {
                    idx = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                }
                if (idx != -1) {
                    return cursor.getString(idx);
                } else {
                    throw new IllegalArgumentException(
                            "Unknown database projection for : " + uri);
                }
            } else {
                throw new IllegalArgumentException("Media file not found: " + uri);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static String getFilePathFromUri(Context context, Uri uri) {
        String scheme = uri.getScheme();
        // Returns the filesystem path: directly for file uris and from the DATA column for content
        // uris. Unknown schemes, an empty result and providers without a DATA column throw
        // IllegalArgumentException.
        if ("file".equals(scheme)) {
            return uri.getPath();
        }

        Cursor cursor = null;
        try {
            if ("content".equals(scheme)) {
                cursor = context.getContentResolver().query(uri, null, null, null, null, null);
            } else {
                throw new IllegalArgumentException("Uri contains unknown scheme: " + uri);
            }

            if (cursor != null && cursor.moveToFirst()) {

                int idx = -1;

                if (Telephony.Mms.CONTENT_URI.getAuthority().equalsIgnoreCase(uri.getAuthority())) {
                    idx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                } else {
                    idx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                }
                if (idx != -1) {
                    return cursor.getString(idx);
                } else {
                    throw new IllegalArgumentException(
                            "Unknown database projection for : " + uri);
                }
            } else {
                throw new IllegalArgumentException("Media file not found: " + uri);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static boolean isBmpImageType(String mimetype) {
        boolean bmpImageType = false;
        // An exact, case-sensitive comparison against each listed BMP type; the loop stops at the
        // first match.
        for (int i = 0; !bmpImageType && i < BITMAP_MIMETYPES.length; i++) {
            bmpImageType = BITMAP_MIMETYPES[i].equals(mimetype);
        }
        return bmpImageType;
    }

    public static boolean isResizeableMediaMms(Context context, Uri mediaUri) {
        return ContentType.isImageType(MediaUtil.getMimeType(context, mediaUri));
    }

    public static boolean isResizeableMedia(Context context, Uri mediaUri) {
        String mimeType = MediaUtil.getMimeType(context, mediaUri);
        boolean isImage = ContentType.isImageType(mimeType);
        return isImage || ContentType.isVideoType(mimeType);
    }

    public static boolean containsResizeableMedia(Context context, List<Uri> uris) {
        boolean containsResizeableMedia = false;
        // Stops at the first image or video, so later uris are not queried for a mime type; an
        // empty list gives false.
        for (Uri uri : uris) {
            if (isResizeableMedia(context, uri)) {
                containsResizeableMedia = true;
                break;
            }
        }
        return containsResizeableMedia;
    }

    /**
     * @return The mimetype of the file where uri is pointing, or null if mimetype could not be obtained.
     */
    public static String getMimeType(Context context, Uri uri) {
        String result = null;
        if (uri != null) {
            String scheme = uri.getScheme();
            // content uris ask the resolver first. Only the media provider gets a second try
            // through a query, and other authorities return null at once. file uris are mapped by
            // extension, and any other scheme, or a null uri, gives null.
            if ("content".equals(scheme)) {
                ContentResolver contentResolver = MediaUtil.getContentResolver(context);
                if (contentResolver == null) {
                    return result;
                }
                result = contentResolver.getType(uri);
                if (result != null) {
                    return result;
                } else if (!"media".equalsIgnoreCase(uri.getAuthority())) {
                    return result;
                }

                /*
                 * If result is still null, try to get the mime type from the Cursor.
                 */
                try (Cursor cursor = contentResolver.query(uri, null, null, null, null)) {
                    if (cursor != null) {
                        // The loop keeps the last row's MIME_TYPE, and a uri to a single item has
                        // one row. A missing column throws IllegalArgumentException, which the
                        // catch below turns into null.
                        while (cursor.moveToNext()) {
                            result = cursor.getString(cursor.getColumnIndexOrThrow(
                                    MediaStore.MediaColumns.MIME_TYPE));
                        }
                    }
                } catch (IllegalArgumentException e) {
                    LogUtil.e("Cannot fetch mimeType");
                    return null;
                }
            } else if ("file".equals(scheme)) {
                result = getMimeTypeFromFileUri(uri);
            }
        }
        return result;
    }

    public static String getMimeTypeFromFileUri(Uri fileUri) {
        MimeTypeMap mtm = MimeTypeMap.getSingleton();
        // The uri is percent-decoded first so that escaped characters do not hide the extension.
        String urlString = Uri.decode(fileUri.toString());
        String extension = MimeTypeMap.getFileExtensionFromUrl(urlString);
        if (TextUtils.isEmpty(extension)) {
            final int lastDot = urlString.lastIndexOf('.');
            if (lastDot != -1) {
                extension = urlString.substring(lastDot + 1);
            }
        }
        // MimeTypeMap matches lowercase extensions, hence the lowercasing; an unknown or empty
        // extension gives null.
        String mime = mtm.getMimeTypeFromExtension(extension.toLowerCase(Locale.getDefault()));

        return mime;
    }

    /**
     * The same lookup as getMimeTypeFromFileUri, for a plain path or url string and without
     * percent-decoding.
     */
    public static String getMimeTypeFromFilePath(String urlString) {
        MimeTypeMap mtm = MimeTypeMap.getSingleton();
        String extension = MimeTypeMap.getFileExtensionFromUrl(urlString);
        if (TextUtils.isEmpty(extension)) {
            final int lastDot = urlString.lastIndexOf('.');
            if (lastDot != -1) {
                extension = urlString.substring(lastDot + 1);
            }
        }
        String mime = mtm.getMimeTypeFromExtension(extension.toLowerCase(Locale.getDefault()));

        return mime;
    }

    private static String getFileExtensionFromUri(Context context, Uri uri) {
        String scheme = uri.getScheme();
        ContentResolver contentResolver = MediaUtil.getContentResolver(context);
        if (contentResolver == null) {
            return null;
        }

        String path = null;
        String extension = null;

        if (scheme != null) {
            if ("content".equals(scheme)) {
                // For content uris the extension comes from the DATA path of the first row, so a
                // provider without that column makes getColumnIndexOrThrow throw. file uris use
                // their decoded text, and a null scheme or an empty cursor gives null.
                Cursor cursor = contentResolver.query(uri, null, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            path = cursor.getString(cursor
                                    .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } else if ("file".equals(scheme)) {
                path = Uri.decode(uri.toString());
            }

            if (path != null) {
                extension = MimeTypeMap.getFileExtensionFromUrl(path);
                if (TextUtils.isEmpty(extension)) {
                    final int lastDot = path.lastIndexOf('.');
                    if (lastDot != -1) {
                        extension = path.substring(lastDot + 1);
                    }
                }
            }
        }

        // Returned in lowercase without a leading dot, for example mp4, the form
        // isUriVideoContainerInvalid compares against.
        if (extension != null) {
            extension = extension.toLowerCase(Locale.getDefault());
        }

        return extension;
    }

    public static String getFileExtensionFromMimeType(String mimeType) {
        String extension = "";
        // Unlike getFileExtensionFromUri, the result includes the leading dot, which suits
        // File.createTempFile, where resizeImage uses it as the suffix. The large sticker type
        // maps to .png and image/jpg to .jpg before MimeTypeMap is consulted, and an unknown type
        // yields an empty string.
        switch (mimeType) {
            case "image/x-somc-sticker-large":
                extension = ".png";
                break;
            case "image/jpg":
                extension = ".jpg";
                break;
            default:
                {
                    MimeTypeMap mtm = MimeTypeMap.getSingleton();
                    String extensionValue = mtm.getExtensionFromMimeType(mimeType);
                    if (TextUtils.isEmpty(extensionValue)) {
                        break;
                    }
                    extension = "." + extensionValue;
                }
        }
        return extension;
    }

    /**
     * Returns true if the usable space of the cache directory is less than 500MB
     */
    public static boolean isStorageLow(Context context) {
        boolean isLow;
        try {
            long freeBytesInternal = context.getCacheDir().getUsableSpace();
            // 524288000 is 500 * 1024 * 1024 bytes. A SecurityException counts as not low, so
            // callers go ahead when the free space cannot be read.
            isLow = freeBytesInternal < 524288000L;
        } catch (SecurityException e) {
            // Not possible to get usable space.
            isLow = false;
        }
        return isLow;
    }

    /**
     * A null context gives null, and callers turn that into an IOException, a size of -1 or a null
     * result.
     */
    private static ContentResolver getContentResolver(Context context) {
        if (context == null) {
            return null;
        }

        return context.getContentResolver();
    }

    public static int getResolutionHeight(String resolution) {
        // Keys are the names in resolutionMap; XGA, for example, gives height 768 and width 1024.
        // Any other string, including a lowercase variant, throws IllegalArgumentException.
        if (resolutionMap.get(resolution) != null) {
            return resolutionMap.get(resolution).second;
        } else {
            throw new IllegalArgumentException();
        }
    }

    public static int getResolutionWidth(String resolution) {
        if (resolutionMap.get(resolution) != null) {
            return resolutionMap.get(resolution).first;
        } else {
            throw new IllegalArgumentException();
        }
    }

    public static float dp2px(Context context) {
        // Converts a fixed 320 dp to pixels for the current screen density; at a density of 2.0 it
        // returns 640.0.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 320, dm);
    }

    /**
     * Check target Media file extension is same as specific file extension.
     *
     * @param context  The context.
     * @param mediaUri target media uri.
     * @param fileExt  specific file extension
     * @return true if fileExt is given and differs from the extension of the uri, else false
     */
    public static boolean isUriVideoContainerInvalid(Context context, Uri mediaUri, String fileExt) {
        boolean isWrongMediaType = false;
        // A null or empty fileExt means no expectation, so the result is false. Otherwise fileExt
        // must be lowercase without a dot, for example mp4, because it is compared exactly with
        // getFileExtensionFromUri. A uri whose extension cannot be found counts as invalid.
        if(fileExt != null && !fileExt.isEmpty()) {
            String mediaFormat = getFileExtensionFromUri(context, mediaUri);
            isWrongMediaType = !(fileExt.equals(mediaFormat));
        }

        return isWrongMediaType;
    }

    public static void deleteFiles(List<Uri> files) {
        for (Uri file : files) {
            try {
                // Each entry must be an absolute file uri for new File(URI). The boolean from
                // delete is ignored, and a uri with invalid syntax is only logged.
                new File(new URI(file.toString())).delete();
            } catch (URISyntaxException e) {
                LogUtil.log("Unable to delete file. Invalid Uri '"
                        + file + "'!").flushAsError();
            }
        }
    }

    public static void deleteFileUri(Uri fileUri) {
        if (fileUri != null) {
            // Only the path component is used, so the scheme is not checked. A missing file is not
            // treated as an error, and a failed delete is only logged.
            File file = new File(fileUri.getPath());
            if (file.exists()) {
                boolean successfulDeletion = file.delete();
                if (!successfulDeletion) {
                    LogUtil.w("Could not delete file");
                }
            }
        }
    }

    public static Uri saveBitmapToFile(Bitmap bitmap, Uri fileUri) {
        if (fileUri == null || bitmap == null) {
            return null;
        }

        File file = new File(fileUri.getPath());
        // Overwrites the file at the uri's path with a quality-100 JPEG. The try-with-resources
        // closes the stream on every path, and any exception while opening or writing is logged
        // and gives null.
        try (OutputStream stream = new FileOutputStream(file);) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
        } catch (Exception e) {
            LogUtil.w("Problem with saving bitmap to file: " + e.getMessage());
            return null;
        }

        return fileUri;
    }

    public static Uri checkAndConvertFileUri(Context context, Uri uri) {
        // file uris are rewritten into content uris of the app's FileProvider authority, which can
        // be shared through permission grants. FileProvider throws IllegalArgumentException for
        // files outside its configured paths, and other uris are returned unchanged.
        if ("file".equals(uri.getScheme())) {
            File photoFile = new File(uri.getPath());
            uri = FileProvider.getUriForFile(context,
                    "com.velnenor.conversations.FileProvider",
                    photoFile);

        }
        return uri;
    }

    public static File saveMedia(Context context, Uri imageUri, String suffix,
          String mimeType) throws IOException {
        // Copies the content into Downloads/Messaging/ under the display name Messaging followed
        // by suffix, and returns the stored file's path as a File.
        String path = MediaUtil.writeMediaFileToMediaProvider(context,
                Environment.DIRECTORY_DOWNLOADS,
                "Messaging" + suffix,
                mimeType,
                imageUri);
        if (path == null) {
            throw new IOException("failed to copy file to directory ");
        }
        return new File(path);

    }

    public static File getContentPhotoUriFile(Context context, Uri imageUri) throws IOException {
        if (isExternalStorageDocument(imageUri)) {
            return null;
        }
        // Same flow as getExtVideoFileDir, but against the images table and the Pictures folder.
        // External storage documents are skipped, the copy happens only when no image row already
        // has this file path, and null is returned when it is skipped.
        int count = getFileSaveCountFromFilename(
                context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,getFilePathFromUri(context,imageUri));
        String fileName = MediaUtil.getFileNameFromUri(context,imageUri);
        String mimeType = MediaUtil.getMimeType(context, imageUri);
        if (fileName != null && count == 0) {
            String absolutePath = writeMediaFileToMediaProvider(
                    context, Environment.DIRECTORY_PICTURES, fileName, mimeType, imageUri);

            if (absolutePath == null) {
                throw new IOException("failed to copy file to directory ");
            }
            return new File(absolutePath);
        } else {
            return null;
        }
    }

    private static int getFileSaveCountFromFilename(Context context,Uri uri, String filePath) throws IOException {
        if (filePath == null) {
            throw new IOException("failed to copy file to directory ");
        }
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            // Counts rows of the given collection whose DATA column equals filePath exactly. A
            // null cursor counts as 0, so the caller goes ahead with the copy, and a null path is
            // reported as a copy failure.
            String selection = MediaStore.Images.Media.DATA + "=?";
            String[] selectionArgs = { filePath };
            cursor = context.getContentResolver().query(
                    uri, proj, selection, selectionArgs, null);
            if (cursor == null) {
                return 0;
            }
            int count = cursor.getCount();
            return count;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static boolean isExternalStorageDocument(Uri uri) {
        // Matches only the authority of the system's external storage documents provider; the
        // copy-to-gallery methods skip such uris.
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static String getAbsolutePathForPhotoUri(Uri uri, Context context) {
        String root = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/"
                + "Messaging";
        File directory = new File(root);
        // mkdir creates only the last level, the Messaging folder inside the app's external
        // Pictures directory. A failure is passed to ErrorUtil, and the path is built either way.
        // The uri's last path segment becomes the file name, so two uris ending in the same
        // segment map to the same path.
        if (!directory.exists()) {
            if (!directory.mkdir()) {
                ErrorUtil.handleTerminalCheckedException(
                        "Failed to create storage dir",
                        new IOException("Failed to create storage directory"));
            }

        }
        return root + "/" + uri.getLastPathSegment();

    }

    public static Uri getAudioUri(Context context) {
        // Builds a cache-directory path named from the current time in milliseconds with an .amr
        // extension; the file itself is not created.
        String fileDir = context.getCacheDir().getAbsolutePath();
        String fileName = "".isEmpty() ? System.currentTimeMillis() + ".amr"
                : "" + ".amr";
        return Uri.fromFile(new File(fileDir, fileName));
    }

    /**
     * State carried between the computeMaxQuality calls of one writeBitmapToFile run: the last
     * quality tried, the ratio it reached, and the estimated ratio change per quality step. Each
     * run creates its own instance, so runs do not affect each other.
     */
    static final class ComprRatio {

        public double prevComprRatio;
        public double dirCoeff;
        public int prevQuality;

        public ComprRatio() {
            prevQuality = 100;
        }
    }
}
