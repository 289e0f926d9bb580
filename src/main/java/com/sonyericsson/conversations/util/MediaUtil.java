/*
 * Static helpers that prepare media for MMS messages. They resize images to fit dimension and byte
 * limits, make video thumbnails, look up MIME types and extensions, and check resolutions. Image
 * resizing runs resizeImageWithMemoryChecking → resizeImage → shrinkToDimension or a plain decode
 * → writeBitmapToFile. writeBitmapToFile then calls getStartQuality once and getNextQuality in a
 * loop until the written file fits the byte limit. Output files go to the app-private temp
 * directory, which clearResizedImages empties. The static sPrevQuality and the ordered
 * resolutionMap are shared by every call.
 */
package com.sonyericsson.conversations.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.webkit.MimeTypeMap;

import com.android.mms.MmsConfig;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * General media utilities.
 */
public class MediaUtil {

    /**
     * Top of the compress quality scale. It is the quality of the first probe compression and the
     * upper clamp of the start quality.
     */
    private static final int QUALITY_MAX = 100;

    // the mime types which contain bitmap data
    private static final String[] sBitmapMimeTypes = { "image/x-ms-bmp", };
    /**
     * Name passed to Context.getDir for the private folder that holds resized image files.
     */
    private static final String DIR_TEMP = "temp";
    private static final String TAG = "MediaUtil";
    /**
     * Divisor for both sides of the probe copy in writeBitmapToFile, so the probe has about a
     * quarter of the pixels.
     */
    private static final int SCALE_FACTOR = 2;
    /**
     * Divides the probe's JPEG size when getStartQuality estimates the full image's compression
     * ratio.
     */
    private static final double SIZE_CORRECTION_FACTOR = 3.3;

    /** Temporary uri for taking picture. */
    public static final Uri TEMP_CAMERA_PICTURE_URI = Uri.fromFile(new File(Environment
            .getExternalStorageDirectory(), "temporary.jpg"));
    /**
     * Largest video height that isResolutionSupported accepts.
     */
    public static final int RESOLUTION_HEIGHT_720P = 720;
    /**
     * Default returned by getResolution when no row is found; isResolutionSupported treats it as
     * supported.
     */
    public static final String RESOLUTION_NONE = "unknown_resolution";

    /**
     * Quality that produced ComprRatio.mPrevComprRatio. getStartQuality sets it. getNextQuality
     * compares against it to tell the first retry from later ones. Being static, it carries over
     * between resize calls.
     */
    private static int sPrevQuality = QUALITY_MAX;
    /**
     * Holds the state of one writeBitmapToFile run. mDirCoeff is the estimated change in
     * compression ratio per quality point. mPrevComprRatio is the ratio measured at sPrevQuality.
     */
    static class ComprRatio {
        public double mDirCoeff;
        public double mPrevComprRatio;
    };

    /**
     * Named resolutions stored as (width, height). They are inserted in ascending order, and
     * getSmallerResolution depends on that order.
     */
    private static LinkedHashMap<String, Pair<Integer, Integer>> resolutionMap;

    static {
        // A LinkedHashMap keeps insertion order, so iteration runs from VGA up to QXGA.
        resolutionMap = new LinkedHashMap<String, Pair<Integer, Integer>>();
        resolutionMap.put("VGA", Pair.create(640, 480));
        resolutionMap.put("SVGA", Pair.create(800, 600));
        resolutionMap.put("XGA", Pair.create(1024, 768));
        resolutionMap.put("SXGA-", Pair.create(1280, 960));
        resolutionMap.put("SXGA+", Pair.create(1400, 1050));
        resolutionMap.put("UXGA", Pair.create(1600, 1200));
        resolutionMap.put("QXGA", Pair.create(2048, 1536));
    }

    /**
     * Closes the given stream, ignoring any error.
     */
    private static void closeStream(Closeable stream) {
        // A null stream is allowed, so callers can close in finally blocks whether or not opening
        // succeeded.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignore) {
                // There is nothing to do here
            }
        }
    }

    /**
     * Returns an image representing the requested thumbnail
     *
     * @param videoUri
     *            - information about the requested thumbnail
     * @return the created thumbnail bitmap image or null
     * @throws IOException
     */
    public static Bitmap createVideoThumbnail(Context context, Uri videoUri) throws IOException {
        Bitmap bitmap = null;
        // A negative time asks getFrameAtTime for any representative frame rather than one at a
        // given position.
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            // A RuntimeException from setDataSource or frame extraction becomes an IOException.
            // Out-of-memory only leaves the result null.
            mediaMetadataRetriever.setDataSource(context, videoUri);
            bitmap = mediaMetadataRetriever.getFrameAtTime(-1);
        } catch (OutOfMemoryError e) {
            // ignore
        } catch (RuntimeException ex) {
            throw new IOException();
        } finally {
            try {
                // Release runs in finally whatever the outcome, and its own failure is swallowed
                // so it cannot hide the result or the IOException.
                mediaMetadataRetriever.release();
            } catch (RuntimeException ex) {
            }
        }
        return bitmap;
    }

    /**
     * Returns a resized image representing the requested thumbnail
     *
     * @param videoUri
     *            - information about the requested thumbnail
     * @param newWidth
     *            - the requested pixel width of the thumbnail
     * @param newHeight
     *            - the requested pixel height of the thumbnail
     * @return the created thumbnail bitmap image or null
     * @throws IOException
     */
    public static Bitmap createVideoThumbnail(Context context, Uri videoUri, int newWidth,
            int newHeight) throws IOException {
        Bitmap bitmap = null;
        bitmap = createVideoThumbnail(context, videoUri);
        // Cropping is skipped when no frame was obtained or either target size is not positive;
        // the full frame is returned.
        if (bitmap != null && newWidth > 0 && newHeight > 0) {
            // extractThumbnail scales and centre-crops to exactly newWidth × newHeight.
            // OPTIONS_RECYCLE_INPUT frees the full frame.
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, newWidth, newHeight,
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        return bitmap;
    }

    /**
     * Shrink the given MMS image so that it is within the specified size
     * constraints. This also considers the ratio between height and width which
     * is not modified by this method.
     *
     * @param context
     *            - the context
     * @param uri
     *            - the image to resize
     * @param srcHeight
     *            - the original calculated image height
     * @param srcWidth
     *            - the original calculated image width
     * @param maxHeight
     *            - the maximum height
     * @param maxWidth
     *            - the maximum width
     * @return the resized image
     * @throws IOException
     *             if decoding the bitmap failed
     */
    public static Bitmap shrinkToDimension(Context context, Uri uri, int maxHeight, int maxWidth,
            int srcHeight, int srcWidth) throws IOException, ResizeException {
        Bitmap bmp = null;

        // A null uri returns null without touching the resolver or throwing.
        if (uri != null) {
            ContentResolver cr = context.getContentResolver();
            InputStream is = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // -1 in either source dimension means unknown, so the image is measured with a
                // bounds-only decode. That stream is closed before the real decode reopens the
                // uri.
                if ((srcHeight == -1) || (srcWidth == -1)) {
                    is = cr.openInputStream(uri);
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(is, null, options);
                    srcHeight = options.outHeight;
                    srcWidth = options.outWidth;
                    if (is != null) {
                        is.close();
                    }
                }
                // Ceiling division gives the smallest whole factor that fits. For example, a
                // height of 3000 with maxHeight 1024 gives (3000+1023)/1024 = 3. A non-positive
                // maximum means no limit on that side, so its factor is 1.
                int heightFactor = maxHeight > 0 ? (srcHeight + maxHeight - 1) / maxHeight : 1;
                int widthFactor = maxWidth > 0 ? (srcWidth + maxWidth - 1) / maxWidth : 1;
                // The larger factor is used so both sides fit. The decoder may round inSampleSize
                // down to a power of two (3 becomes 2, leaving height 1500), which is why the
                // exact scaling below can still be needed.
                options.inSampleSize = Math.max(heightFactor, widthFactor);
                options.inJustDecodeBounds = false;
                is = cr.openInputStream(uri);
                bmp = BitmapFactory.decodeStream(is, null, options);

                // The decoder has resized the image according to the sample
                // size. Further resizing is needed?
                if (bmp != null) {
                    int newHeight = bmp.getHeight();
                    int newWidth = bmp.getWidth();
                    if ((maxHeight > 0 && newHeight > maxHeight)
                            || (maxWidth > 0 && newWidth > maxWidth)) {
                        // The smaller of the two needed ratios keeps the aspect ratio and fits
                        // both limits. For example, 1500 high × 2000 wide with max 1024 × 768
                        // gives min(0.683, 0.384) = 0.384, so the result is 576 × 768.
                        float requiredScaling = 1.0f;
                        if (maxHeight > 0 && newHeight > maxHeight) {
                            requiredScaling = (float) maxHeight / newHeight;
                        }
                        if (maxWidth > 0 && newWidth > maxWidth) {
                            float widthScaling = (float) maxWidth / newWidth;
                            requiredScaling = Math.min(requiredScaling, widthScaling);
                        }
                        // The cast truncates, so the result never exceeds a limit through rounding
                        // up.
                        int widthResized = (int) (newWidth * requiredScaling);
                        int heightResized = (int) (newHeight * requiredScaling);
                        Bitmap newbmp = Bitmap.createScaledBitmap(bmp, widthResized, heightResized,
                                false);
                        // The original image is not required anymore
                        bmp.recycle();
                        bmp = newbmp;
                    }
                }
            } catch (OutOfMemoryError e) {
                // Out-of-memory is reported as a ResizeException so resizeImageWithMemoryChecking
                // can retry at a smaller resolution.
                throw new ResizeException(ResizeException.RESIZE_ERROR_OUT_OF_MEMORY_ERROR);
            } finally {
                closeStream(is);
            }
            // Only reached with a non-null uri: a failed decode is an error, not a null result.
            if (bmp == null) {
                throw new IOException("Could not decode bitmap");
            }
        }
        return bmp;
    }

    /**
     * @param context
     *            - the context
     * @param uri
     *            - the image to resize
     * @param maxHeight
     *            - the maximum height
     * @param maxWidth
     *            - the maximum width
     * @param adaptToOrientation
     *            - maxHeight and maxWidth are swapped if the image to be resized
     *            is landscape
     * @param maxFileSize
     *            - the maximum size in bytes
     * @return the resized image URI if successful or <code>null</code>
     *         otherwise
     * @throws IOException
     *             if file handling fails
     * @throws ResizeException
     *             if it was not possible to resize the image to the
     *             specification
     * @throws SecurityException
     */
    public static Uri resizeImageWithMemoryChecking(Context context, Uri uri, int maxHeight,
            int maxWidth, boolean adaptToOrientation, int maxFileSize, boolean isLocation)
            throws IOException, SecurityException, ResizeException {
        try {
            // Retries only on out-of-memory. Each retry uses the largest table resolution strictly
            // smaller than the current limits, so recursion ends once no smaller entry exists.
            return resizeImage(context, uri, maxHeight, maxWidth, adaptToOrientation, maxFileSize,
                    isLocation);
        } catch (ResizeException re) {
            if (re.getResizeError() == ResizeException.RESIZE_ERROR_OUT_OF_MEMORY_ERROR) {
                // For example, limits of height 1200 and width 1600 select SXGA+ (1400 × 1050),
                // because UXGA's width 1600 is not strictly smaller. The retry then uses maxHeight
                // 1050 and maxWidth 1400.
                String tmpResolution = getSmallerResolution(maxHeight, maxWidth);
                if (tmpResolution != null) {
                    Log.e(TAG, "Out of memory, try smaller resolution:" + tmpResolution);
                    maxHeight = getResolutionHeight(tmpResolution);
                    maxWidth = getResolutionWidth(tmpResolution);
                    return resizeImageWithMemoryChecking(context, uri,
                            maxHeight, maxWidth, adaptToOrientation, maxFileSize, isLocation);
                }
            }
            Log.e("TAG", "There is no retry policy for the image resizing exception.");
            // Other error codes, and out-of-memory with no smaller resolution left, reach the
            // caller unchanged.
            throw re;
        }
    }

    /**
     * Decides whether the image needs resizing or re-encoding. It returns the uri of a new file in
     * the temp dir, or null when the original already meets both limits and is not a BMP.
     */
    public static Uri resizeImage(Context context, Uri uri, int maxHeight, int maxWidth,
            boolean adaptToOrientation, int maxFileSize, boolean is_location) throws IOException, SecurityException,ResizeException{
        Uri resizedUri = null;
        InputStream is = null;
        long originalFileSize = -1;
        try {
            ContentResolver cr = context.getContentResolver();
            is = cr.openInputStream(uri);

            // Get the dimensions of the original image
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The bounds-only decode consumes the stream, so every later full decode closes it and
            // reopens the uri.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            // Swap maxHeight and maxWidth when input image is landscape
            if (adaptToOrientation) {
                // Portrait and square images get the longer limit as height, landscape images as
                // width. For example, limits 480 × 640 on a 3000-high, 2000-wide image become
                // maxHeight 640 and maxWidth 480.
                int maxSide = Math.max(maxWidth, maxHeight);
                int minSide = Math.min(maxWidth, maxHeight);
                if (options.outHeight >= options.outWidth) {
                    maxHeight = maxSide;
                    maxWidth = minSide;
                } else {
                    maxHeight = minSide;
                    maxWidth = maxSide;
                }
            }
            boolean fileSizeOK = true;
            // An unreadable size gives -1, which never exceeds maxFileSize, so the file is treated
            // as small enough.
            originalFileSize = getUriFileSize(context, uri);
            if (originalFileSize > maxFileSize) {
                fileSizeOK = false;
            }

            boolean areDimensionsValid = true;
            if ((options.outHeight > maxHeight) || (options.outWidth > maxWidth)) {
                areDimensionsValid = false;
            }

            Bitmap bmp = null;
            // When size and dimensions already fit, only BMP data is re-encoded. Other types write
            // nothing and leave resizedUri null.
            if (fileSizeOK && areDimensionsValid) {
                String mimeType = getMimeType(context, uri);
                if (mimeType != null && isBmpImageType(mimeType)) {
                    // Do the decoding now
                    closeStream(is);
                    is = cr.openInputStream(uri);
                    options.inJustDecodeBounds = false;
                    // The image is within the limits, so it is decoded at full size with no
                    // sampling.
                    bmp = BitmapFactory.decodeStream(is, null, options);
                    if (bmp == null) {
                        throw new IOException("Could not decode bitmap");
                    }
                    // The prefix only names the temp file; location images get their own prefix.
                    String fileNamePrefix = "mms_img";
                    if (is_location) {
                        fileNamePrefix = "location_";
                    }
                    resizedUri = writeBitmapToFile(context, bmp, uri, fileNamePrefix, maxFileSize,
                            originalFileSize);
                } 
            } else {
                if (!areDimensionsValid) {
                    // The measured size is passed in so shrinkToDimension skips its own bounds
                    // pass.
                    bmp = shrinkToDimension(context, uri, maxHeight, maxWidth, options.outHeight,
                            options.outWidth);
                } else {
                    // Dimensions fit but the byte size does not, so the full image is decoded and
                    // writeBitmapToFile lowers the quality instead.
                    closeStream(is);
                    is = cr.openInputStream(uri);
                    options.inJustDecodeBounds = false;
                    bmp = BitmapFactory.decodeStream(is, null, options);
                }
                if (bmp == null) {
                    throw new IOException("Could not decode bitmap");
                }
                String fileNamePrefix = "mms_img";
                if (is_location) {
                    fileNamePrefix = "location_";
                    }
                
                resizedUri = writeBitmapToFile(context, bmp, uri, fileNamePrefix, maxFileSize,
                        originalFileSize);
            }
        } catch (OutOfMemoryError e) {
                // Out-of-memory anywhere in decoding or writing is reported as the retryable error
                // code.
                throw new ResizeException(ResizeException.RESIZE_ERROR_OUT_OF_MEMORY_ERROR);
        } finally {
            closeStream(is);
        }
        return resizedUri;
    }

    /**
     * PNG is kept only for PNG sources whose bitmap has an alpha channel, which preserves
     * transparency. Everything else, including a null bitmap, is written as JPEG.
     */
    private static Bitmap.CompressFormat getCompressFormat(Context context, Uri uri, Bitmap bmp) {
        Bitmap.CompressFormat compressFormat;
        if (bmp != null) {
            String mimetype = getMimeType(context, uri);
            if (!TextUtils.isEmpty(mimetype) && "image/png".equalsIgnoreCase(mimetype)
                    && bmp.hasAlpha()) {
                compressFormat = Bitmap.CompressFormat.PNG;
            } else {
                compressFormat = Bitmap.CompressFormat.JPEG;
            }
        } else { // default to JPEG if no bitmap is given
            compressFormat = Bitmap.CompressFormat.JPEG;
        }
        return compressFormat;
    }

    /**
     * Writes the bitmap into a temp file no larger than maxFileSize, searching for a JPEG quality
     * that fits. Returns the file uri or throws a ResizeException whose code tells why no file
     * fit.
     */
    private static Uri writeBitmapToFile(Context context, Bitmap bmp, Uri uri, String fileNamePrefix,
            int maxFileSize, long originalFileSize) throws IOException, ResizeException {
        Uri resizedUri = null;
        int quality = QUALITY_MAX;
        boolean firstTime = true;
        Bitmap bmpOrig = null;
        // Raw pixel bytes of the full-size bitmap. For example, 1000 wide and 800 high at 4 bytes
        // per pixel gives 4000 × 800 = 3,200,000. The default of 1 avoids dividing by zero.
        long sizeBmpFull = 1; // dummy non-zero value
        Bitmap.CompressFormat compressFormat = getCompressFormat(context, uri, bmp);

        // A half-size copy is compressed first to estimate the start quality
        if (bmp != null) {
            sizeBmpFull = bmp.getHeight() * bmp.getRowBytes();
            // bmpOrig keeps the full-size image while bmp becomes the half-size probe used only
            // for the first compression.
            bmpOrig = bmp;
            bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / SCALE_FACTOR,
                    bmp.getHeight() / SCALE_FACTOR, false);
        }

        // Apply possible rotation
        Bitmap rotatedBmp = null;
        // The EXIF orientation is applied to the full-size image only. The probe stays unrotated,
        // since it only serves the size estimate.
        if (uri != null) {
            int orientation = ExifUtil.getOrientation(context, uri);
            Matrix matrix = ExifUtil.getTransformationMatrix(orientation);
            if (!matrix.isIdentity()) {
                if (bmpOrig != null) {
                    rotatedBmp = Bitmap.createBitmap(bmpOrig, 0, 0, bmpOrig.getWidth(), bmpOrig
                            .getHeight(), matrix, false);
                }

                // The old full-size bitmap is freed only once a rotated copy exists; otherwise it
                // stays in use.
                if (rotatedBmp != null) {
                    bmpOrig.recycle();
                    bmpOrig = rotatedBmp;
                }
            }
        }

        if (bmp != null) {
            File jpgFile = null;
            FileOutputStream fos = null;
            ComprRatio comprRatio = new ComprRatio();
            // The first pass compresses the probe at quality 100. Later passes compress the full
            // image at the estimated quality and lower it until the file fits or a helper returns
            // -1.
            while (true) {
                try {
                    String ext = (compressFormat == Bitmap.CompressFormat.PNG)? ".png" : ".jpg";
                    // Each attempt writes a fresh temp file. Rejected attempts are deleted in the
                    // finally block below.
                    jpgFile = File.createTempFile(fileNamePrefix, ext,
                            getTempDir(context));
                    jpgFile.deleteOnExit();
                    fos = new FileOutputStream(jpgFile);
                    if (!bmp.compress(compressFormat,
                            quality, fos)) {
                        // A failed compress leaves quality non-negative, so the method ends with
                        // RESIZE_ERROR_UNKNOWN.
                        break;
                    }
                    long fileSize = jpgFile.length();
                    // If file size is not okay, retry.
                    if ((fileSize > maxFileSize) || firstTime) {
                        // PNG output ignores the quality value, so an oversize PNG cannot be
                        // shrunk further.
                        if (compressFormat == Bitmap.CompressFormat.PNG && fileSize > maxFileSize) {
                            throw new ResizeException(ResizeException.RESIZE_ERROR_RESIZE_CRITERIA_NOT_MET);
                        }
                        if (firstTime) {
                            quality = getStartQuality(maxFileSize, (double) fileSize,
                                    (double)sizeBmpFull, comprRatio);
                            firstTime = false;
                            // The probe is no longer needed; all later attempts compress the
                            // full-size, possibly rotated, image.
                            bmp.recycle();
                            bmp = bmpOrig;
                        } else {
                            quality = getNextQuality(maxFileSize, (double) fileSize,
                                    (double)sizeBmpFull, quality, comprRatio);
                        }
                    } else {
                        resizedUri = Uri.fromFile(jpgFile);
                        break;
                    }
                } finally {
                    closeStream(fos);
                    fos = null;
                    // Only the accepted file is kept
                    if (resizedUri == null && jpgFile != null) {
                        jpgFile.delete();
                    }
                }
                // -1 from getStartQuality or getNextQuality ends the search.
                if (quality < 0) {
                    break;
                }
            }
        }

        if (bmp != null)
            bmp.recycle();
        if (bmpOrig != null)
            bmpOrig.recycle();

        if (resizedUri != null) {
            return resizedUri;
        } else {
            // A negative quality means the limit could not be reached. Any other exit came from a
            // failed compress.
            if (quality < 0) {
                throw new ResizeException(ResizeException.RESIZE_ERROR_RESIZE_CRITERIA_NOT_MET);
            } else {
                throw new ResizeException(ResizeException.RESIZE_ERROR_UNKNOWN);
            }
        }
    }

    /*
     * Estimate the JPEG quality to start from, based on the size of the
     * half-scale image compressed at maximum quality.
     */
    private static int getStartQuality(int maxFileSize, double sizeJpg100Scaled, double sizeBmpFull,
            ComprRatio comprRatio) {
        // Non-positive sizes give -1, which writeBitmapToFile treats as unreachable.
        if ((sizeJpg100Scaled <= 0) || (maxFileSize <= 0)) {
            return -1;
        }

        // Estimated compression ratio of the full image at quality 100, derived from the probe's
        // JPEG size.
        double comprRatio100Scaled = sizeBmpFull / (SIZE_CORRECTION_FACTOR * sizeJpg100Scaled);
        double wantedComprRatio = sizeBmpFull / maxFileSize;


        // Fitted polynomials in that ratio give the starting slope and the expected ratio. For
        // example, 3,200,000 raw bytes and a 200,000-byte probe give a ratio of about 4.85, a
        // slope of about 0.744 and an expected ratio of about 6.04.
        comprRatio.mDirCoeff = -0.0054 * Math.pow(comprRatio100Scaled, 3)
                + 0.1687 * Math.pow(comprRatio100Scaled, 2) - 0.915 * comprRatio100Scaled + 1.83;
        double startComprRatio = 0.0213 * Math.pow(comprRatio100Scaled, 2) + 1.23
                * comprRatio100Scaled - 0.422;
        //minimum value 0.05
        comprRatio.mDirCoeff = Math.max(comprRatio.mDirCoeff, 0.05);

        // Lowers quality from 100 by the ratio gap divided by the slope. With a 300,000-byte limit
        // the wanted ratio is 10.67, so quality is 100 − 4.63/0.744 ≈ 93.8, rounded to 94.
        double quality = QUALITY_MAX + ((Math.max(startComprRatio, 0) - wantedComprRatio)
                / comprRatio.mDirCoeff);
        // The start quality is clamped to 10..100.
        quality = Math.min(quality, QUALITY_MAX);
        quality = Math.max(quality, 10);
        // Storing it lets the first getNextQuality call recognise its input as the start quality.
        sPrevQuality = (int) Math.round(quality);
        return sPrevQuality;
    }

    private static int getNextQuality(int maxFileSize, double sizeJpg, double sizeBmpFull,
            int prevQuality, ComprRatio comprRatio) {

        // Once quality 0 has been tried, or with no usable sizes, -1 stops the search.
        if (prevQuality == 0
                || sizeJpg <= 0
                || maxFileSize <= 0) {
            return -1;
        }

        // Compression ratio actually reached at prevQuality.
        double currComprRatio = sizeBmpFull / sizeJpg;
        double wantedComprRatio = sizeBmpFull / maxFileSize;

        if (prevQuality < QUALITY_MAX) {
            // On the first retry, only the ratio at the start quality is recorded. Afterwards the
            // slope is re-estimated from the two most recent attempts. For example, ratios 8 at 94
            // and 9.2 at 90 give 1.2/4 = 0.3 per point.
            if (prevQuality == sPrevQuality) {
                comprRatio.mPrevComprRatio = currComprRatio;
            } else {
                comprRatio.mDirCoeff = (currComprRatio - comprRatio.mPrevComprRatio)
                        / (sPrevQuality - prevQuality);
                comprRatio.mPrevComprRatio = currComprRatio;
                sPrevQuality = prevQuality;
            }

        }
        //minimum value 0.05
        comprRatio.mDirCoeff = Math.max(comprRatio.mDirCoeff, 0.05);
        // Quality points needed to close the gap. For example, a wanted ratio of 10.67, a current
        // ratio of 8 and a slope of 0.744 give 3.58.
        double movement = (wantedComprRatio - currComprRatio) / comprRatio.mDirCoeff;

        // Each step is at most half the current quality and at least 2 points, so the search
        // always moves down. The example 3.58 rounds to 4, giving 90.
        movement = Math.min(movement, prevQuality / 2.0);
        movement = Math.max(movement, 2);
        int newQuality = (int) Math.round(movement);
        // The result never goes below 0; a 0 is tried once before the check above returns -1.
        return Math.max(prevQuality - newQuality, 0);
    }

    public static File getTempDir(Context context) {
        // getDir creates the directory when it does not exist, so the result is usable straight
        // away.
        return context.getDir(DIR_TEMP, Context.MODE_PRIVATE);
    }

    /**
     * Returns the byte size reported by the descriptor, or -1 when the uri cannot be opened.
     */
    public static long getUriFileSize(Context context, Uri uri) {
        long fileSize = -1;
        ContentResolver contentResolver = context.getContentResolver();
        try {
            ParcelFileDescriptor fd = contentResolver.openFileDescriptor(uri, "r");
            fileSize = fd.getStatSize();
            try {
                fd.close();
            } catch (IOException ignore) {
                // There is nothing to do here
            }
        } catch (FileNotFoundException ignore) {
            // There is nothing to do here
        }
        return fileSize;
    }

    /**
     * Returns the media file name from a given uri.
     *
     * @param context
     *            the context
     * @param uri
     *            the uri to resolve
     * @return the file name of the media
     * @throws IllegalArgumentException
     *             if a correct path cannot be resolved.
     */
    public static String getFileNameByUri(Context context, Uri uri) {
        String path = null;
        if (uri != null) {
            String scheme = uri.getScheme();
            // Content uris are resolved through the media DATA column. File uris use their path.
            // Any other scheme, or a query with no row, ends in the exception below.
            if (scheme.equals("content")) {
                Cursor cursor = null;
                try {
                    cursor = context.getContentResolver().query(uri, new String[] {
                        MediaStore.MediaColumns.DATA }, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        path = cursor.getString(0);
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            } else if (scheme.equals("file")) {
                path = uri.getPath();
            }
        }

        if (path == null) {
            throw new IllegalArgumentException("Media file not found: " + uri);
        }
        return path;
    }

    /**
     * Deletes every entry of the temp directory, including files written by writeBitmapToFile; a
     * null listing is skipped.
     */
    public static void clearResizedImages(Context context) {
        File tempDir = getTempDir(context);
        File[] tempFiles = tempDir.listFiles();
        if (tempFiles != null) {
            for (File f : tempFiles) {
                f.delete();
            }
        }
    }

    private static boolean isBmpImageType(String type) {
        boolean isBmpImage = false;
        // Case-sensitive exact match; the loop stops at the first hit.
        for (int i = 0; !isBmpImage && i < MediaUtil.sBitmapMimeTypes.length; i++) {
            isBmpImage = MediaUtil.sBitmapMimeTypes[i].equals(type);
        }
        return isBmpImage;
    }

    public static String getMimeType(Context context, Uri uri) {
        String type = null;
        if (uri != null) {
            // Content uris ask the resolver. File uris infer the type from the extension. Any
            // other scheme returns null.
            String scheme = uri.getScheme();
            if (scheme.equals("content")) {
                ContentResolver cr = context.getContentResolver();
                if (cr != null) {
                    type = cr.getType(uri);
                }
            } else if (scheme.equals("file")) {
                type = getMimeTypeFromFileUri(uri);
            }
        }
        return type;
    }

    public static String getMimeTypeFromFileUri(Uri uri) {
        MimeTypeMap mtm = MimeTypeMap.getSingleton();
        // The whole uri is decoded first, so escaped characters do not hide the extension.
        String file = Uri.decode(uri.toString());
        String ext = MimeTypeMap.getFileExtensionFromUrl(file);
        // When the library finds no extension, the text after the last dot is used. The extension
        // is lowercased because the type table uses lowercase keys.
        if (TextUtils.isEmpty(ext)) {
            // Fall back to the text after the last dot
            int index = file.lastIndexOf('.');
            if (index != -1) {
                ext = file.substring(index + 1);
            }
        }
        return mtm.getMimeTypeFromExtension(ext.toLowerCase());
    }

    public static String getMimeTypeFromFilePath(String path) {
        MimeTypeMap mtm = MimeTypeMap.getSingleton();
        // Same extension fallback as getMimeTypeFromFileUri, applied to a plain path without
        // decoding.
        String ext = MimeTypeMap.getFileExtensionFromUrl(path);
        if (TextUtils.isEmpty(ext)) {
            // Fall back to the text after the last dot
            int index = path.lastIndexOf('.');
            if (index != -1) {
                ext = path.substring(index + 1);
            }
        }
        return mtm.getMimeTypeFromExtension(ext.toLowerCase());
    }

    /**
     * Returns the file extension for the given uri.
     *
     * @param context
     *            The application context.
     * @param uri
     *            The uri to query.
     * @return null if no file extension can be found for the given uri,
     *         otherwise it returns the file extension.
     */
    public static String getFileExtensionFromUri(Context context, Uri uri) {
        String extension = null;
        String path = null;
        String scheme = uri.getScheme();

        if (scheme != null) {
            if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                ContentResolver cr = context.getContentResolver();
                Cursor c = cr.query(uri, null, null, null, null);
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            // getColumnIndexOrThrow throws when the provider has no DATA column.
                            path = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                        }
                    } finally {
                        c.close();
                    }
                }
            } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                path = Uri.decode(uri.toString());
            }

            if (path != null) {
                extension = MimeTypeMap.getFileExtensionFromUrl(path);
                if (TextUtils.isEmpty(extension)) {
                    // Fall back to the text after the last dot
                    int index = path.lastIndexOf('.');
                    if (index != -1) {
                        extension = path.substring(index + 1);
                    }
                }
            }
        }
        // The extension is lowercased for comparison; null when there is no path or extension.
        return extension != null ? extension.toLowerCase() : null;
    }

    public static boolean isStorageLow(Context context) {
        // Registering a null receiver returns the current sticky broadcast for the filter. A
        // non-null result means the low-storage broadcast is still in effect.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW));
        if (intent != null) {
            return true;
        } else {
            return false;
        }
    }

    public static HashMap<String, Pair<Integer, Integer>> getResolutionList() {
        // Returns the shared map itself, so changes by a caller affect every lookup in this class.
        return resolutionMap;
    }

    /**
     * Finds the largest listed resolution that is smaller than (height, width)
     * in both dimensions.
     * @return resolution name. if it's found, otherwise null will be returned.
     */
    public static String getSmallerResolution(int height, int width) {
        String smallerResolutionName = null;
        Iterator<Map.Entry<String, Pair<Integer, Integer>>> entryIterator =
            MediaUtil.getResolutionList().entrySet().iterator();
        // Scans in ascending order and stops at the first entry not strictly smaller on both
        // sides. For example, (height 480, width 640) stops at VGA and returns null.
        while (entryIterator.hasNext()) {
            Map.Entry<String, Pair<Integer, Integer>> entry = entryIterator.next();
            int tmpWidth = entry.getValue().first;
            int tmpHeight = entry.getValue().second;
            if (tmpWidth < width && tmpHeight < height) {
                smallerResolutionName = entry.getKey();
            } else {
                break;
            }
        }
        return smallerResolutionName;
    }

    public static int getResolutionWidth(String resolution) {
        // Names missing from the table throw rather than returning a default.
        if (resolutionMap.get(resolution) == null) {
            throw new IllegalArgumentException();
        }
        return resolutionMap.get(resolution).first;
    }

    public static int getResolutionHeight(String resolution) {
        if (resolutionMap.get(resolution) == null) {
            throw new IllegalArgumentException();
        }
        return resolutionMap.get(resolution).second;
    }

    public static float dp2px(Context context, float input) {
        // Converts density-independent pixels using the display density; at density 2.0, 10 dp
        // gives 20 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, input, context
                .getResources().getDisplayMetrics());
    }

    public static String getResolution(Context context, Uri uri) {
        String resolution = RESOLUTION_NONE;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uri, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // The first row's resolution column is returned and may be null. With no row,
                    // RESOLUTION_NONE is kept.
                    resolution = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Video.VideoColumns.RESOLUTION));
                }
            } finally {
                cursor.close();
            }
        }
        return resolution;
    }

    public static boolean isResolutionSupported(String resolution) {
        // Empty or unknown resolutions are allowed, not rejected.
        if (TextUtils.isEmpty(resolution) || resolution.equals(RESOLUTION_NONE)) {
            return true;
        }
        // Takes the number after the last 'x' as the height. For example, "1920x1080" gives 1080,
        // which exceeds 720 and is rejected. With no 'x' the index is 0 and the check is skipped.
        int heightIndex = resolution.lastIndexOf("x") + 1;
        if (heightIndex != 0) {
            try {
                if (Integer.valueOf(resolution.substring(heightIndex)) > RESOLUTION_HEIGHT_720P) {
                    return false;
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, "video height is null");
            }
        }
        return true;
    }

    public static boolean isUriVideoContainerInvalid(Context context, Uri uri) {
        String videoContainer = MmsConfig.getVideoContainerFormat();

        // Invalid only when a container format is configured and differs exactly from the uri's
        // lowercased extension; an empty or null setting accepts every uri.
        return videoContainer != null && videoContainer.length() != 0
                && !videoContainer.equals(getFileExtensionFromUri(context, uri));
    }
}
