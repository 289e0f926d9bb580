/*
 * Scales down and orientation-corrects images shared in chats, and checks file sizes against
 * limits read from the settings manager. resizeImage takes a power-of-two sample factor, such as
 * the one getRecommendedScaleFactor computes from the image bounds. It decodes a subsampled
 * bitmap, rotates it using EXIF data or the MediaStore orientation column, and writes a JPEG into
 * a shared output directory. isResizedFile recognises those outputs by path, and
 * ensureFileIsRemoved deletes files behind file URIs. All reads go through the wrapped
 * ContentResolver, so both content and file URIs are accepted where the scheme checks allow.
 */
package com.velnenor.jms.file;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.velnenor.jms.ContentResolver;
import com.velnenor.jms.exception.ImFileException;
import com.velnenor.jms.exception.ImPersistentStorageException;
import com.velnenor.jms.exception.ImUnableToResizeImageException;
import com.velnenor.jms.setting.SettingManager;
import com.velnenor.jms.util.LogUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Module for handling images shared in chats.
 */
public final class FileManager implements ImFileApi {
    /**
     * Every resized JPEG is written here. isResizedFile relies on this path as a prefix, and
     * resizeImage synchronizes on this object while creating the directory.
     */
    public File mResizedFilesDir = new File(Environment.getExternalStorageDirectory(),
            "jms_resized_imgs");

    /**
     * getFileSize reaches through this wrapper to its inner mContentResolver to open file
     * descriptors; the other methods call the wrapper directly.
     */
    public ContentResolver mContentResolver;

    public SettingManager mSettingManager;

    /**
     * Used only to ask DocumentsContract whether a URI is a document URI.
     */
    private Context mContext;

    public FileManager(Context context, ContentResolver contentResolver,
            SettingManager jmsPreference) {
        mContext = context;
        mContentResolver = contentResolver;
        mSettingManager = jmsPreference;
    }

    /**
     * Swallows close failures so that cleanup in a finally block never replaces the method's
     * result or the exception already being thrown.
     */
    private static void closeIfExists(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Ignored
            }
        }
    }

    /**
     * Calculates the rotational matrix required to correct the orientation of the provided image
     */
    private Matrix getRotationalMatrix(Uri image) throws IOException {
        // Takes one of three routes: file URIs, document URIs and the conversations provider read
        // EXIF from a filesystem path; other content URIs read the MediaStore orientation column;
        // any other scheme throws. The document and provider checks come first, so such URIs use
        // the EXIF route even though their scheme is content.
        String scheme = image.getScheme();
        boolean isDocumentURI = DocumentsContract.isDocumentUri(mContext, image);
        boolean isConversationsFileProvider = "com.velnenor.conversations.FileProvider".equals(image.getAuthority());
        if ("file".equals(scheme) || isDocumentURI || isConversationsFileProvider) {
            try {
                String path = image.getPath();
                // Document and provider URIs have no usable filesystem path, so the real path is
                // looked up in MediaStore; the lookup returns an empty string when no row matches.
                if(isDocumentURI) {
                    path = getPathFromURIForMediaAuthority(image);
                }
                else if(isConversationsFileProvider){
                    path = getPathFromURIForConversationFileProvider(image);
                }
                if(LogUtil.DEBUG) {
                    LogUtil.log("Path :").add(path).flushAsDebug();
                }
                ExifInterface exif = new ExifInterface(path);
                String orientation = exif.getAttribute("Orientation");
                // A missing tag is reported as an IOException rather than treated as normal;
                // resizeImage catches it and keeps the bitmap unrotated.
                if (!TextUtils.isEmpty(orientation)) {
                    int exifOrientation = Integer.parseInt(orientation);
                    if (LogUtil.DEBUG) {
                        LogUtil.log("Image ").add(image).add(" exifOrientation ")
                                .add(exifOrientation).flushAsDebug();
                    }
                    Matrix matrix = new Matrix();
                    // Only the three pure rotations and the normal orientation are handled; every
                    // other value, including the mirrored variants, reaches the default branch and
                    // throws, so such images keep their decoded orientation.
                    switch (exifOrientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            matrix.postRotate(90);
                            break;

                        case ExifInterface.ORIENTATION_ROTATE_180:
                            matrix.postRotate(180);
                            break;

                        case ExifInterface.ORIENTATION_ROTATE_270:
                            matrix.postRotate(270);
                            break;

                        case ExifInterface.ORIENTATION_NORMAL:
                            break;

                        default:
                            throw new IOException("Image " + image
                                    + " contains unsupported exif orientation tag ("
                                    + exifOrientation + ")!");
                    }
                    return matrix;
                } else {
                    throw new IOException("Image " + image + " lacks exif orientation tag!");
                }
            } catch (NumberFormatException e) {
                throw new IOException("Image " + image
                        + " contains malformed exif orientation tag!", e);
            }
        } else if ("content".equals(scheme)) {
            // MediaStore stores orientation in degrees, so the value goes straight into
            // postRotate; for example 90 rotates by 90, and 0 leaves an identity matrix that
            // resizeImage skips.
            String[] proj = {
                    MediaStore.Images.ImageColumns.ORIENTATION
            };
            Cursor cursor = mContentResolver.query(image, proj, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int orientation = cursor.getInt(0);
                    if (LogUtil.DEBUG) {
                        LogUtil.log("Image ").add(image).add(" mediaOrientation ").add(orientation)
                                .flushAsDebug();
                    }
                    Matrix matrix = new Matrix();
                    if (orientation != 0) {
                        matrix.postRotate(orientation);
                    }
                    return matrix;
                } else {
                    throw new IOException("No metadata found for image " + image + "!");
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            throw new IllegalArgumentException("Image " + image + " has an unsupported scheme "
                    + scheme + "!");
        }
    }

    /**
     * Decodes the full pixels at reduced resolution: with scaleFactor 4, a 4000x3000 image decodes
     * to about 1000x750. A null result from the decoder is turned into an exception, so callers
     * never receive a null bitmap.
     */
    private Bitmap internalBitmapResize(Uri image, int scaleFactor)
            throws ImUnableToResizeImageException {
        InputStream stream = null;
        try {
            BitmapFactory.Options sampledOptions = new BitmapFactory.Options();
            sampledOptions.inJustDecodeBounds = false;
            sampledOptions.inSampleSize = scaleFactor;

            stream = mContentResolver.openInputStream(image);
            Bitmap result = BitmapFactory.decodeStream(stream, null, sampledOptions);
            if (result == null) {
                throw new ImUnableToResizeImageException("Failed to decode file " + image + "!");
            }
            return result;
        } catch (IOException e) {
            throw new ImUnableToResizeImageException("Failed to decode uri " + image + "!", e);
        } finally {
            closeIfExists(stream);
        }
    }

    /**
     * Content URIs are measured through a read-only file descriptor's stat size, and file URIs
     * through File.length. Any other scheme throws IllegalArgumentException, which the size checks
     * catch and report as too big.
     */
    private long getFileSize(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if ("content".equals(scheme)) {
            ParcelFileDescriptor pfd = mContentResolver.mContentResolver.openFileDescriptor(uri,
                    "r");
            if (pfd != null) {
                long size = pfd.getStatSize();
                pfd.close();
                return size;
            } else {
                throw new IOException(LogUtil.log("Cannot get file descriptor for ").add(uri)
                        .toString());
            }
        } else if ("file".equals(scheme)) {
            return new File(uri.getPath()).length();
        } else {
            throw new IllegalArgumentException("Unsupported scheme " + scheme + "!");
        }
    }

    /**
     * TODO move method to media module.
     */
    public final boolean isResizedFile(Uri uri) {
        // Outputs of resizeImage are always built with Uri.fromFile, so URIs with any other scheme
        // cannot be resized files.
        if (!"file".equals(uri.getScheme())) {
            return false;
        }
        // A plain string-prefix comparison against the directory path; no file-system lookup is
        // made.
        return uri.getPath().startsWith(mResizedFilesDir.toString());
    }

    /**
     * Deletes the file behind the given uri if it exists.
     */
    public static void ensureFileIsRemoved(Uri uri) throws ImPersistentStorageException {
        try {
            // The URI is converted through java.net.URI because File needs that type; a
            // URISyntaxException is reported as a storage failure. A file that is already absent
            // counts as success, so repeated calls do nothing further.
            File file = new File(new URI(uri.toString()));
            if (!file.exists()) {
                return;
            }
            if (!file.delete()) {
                throw new ImPersistentStorageException("Failed to delete the resized file for file "
                        + uri + "!");
            }
        } catch (URISyntaxException e) {
            throw new ImPersistentStorageException("Invalid file uri " + uri + "!", e);
        }
    }

    @Override
    public final boolean isFileBiggerThanMaxSize(Uri file) throws ImFileException {
        try {
            // A configured limit of 0 disables the check. Any failure, such as an unreadable
            // descriptor, is logged and makes the method return true, so an unmeasurable file is
            // treated as too big.
            long maxFileSize = mSettingManager.getFileMaxSize();
            if (maxFileSize == 0) {
                return false;
            }
            long fileSize = getFileSize(file);
            return fileSize > maxFileSize;
        } catch (Exception e) {
            LogUtil.log("Unable to determine if size of file ").add(file)
                    .add(" is bigger than max size.").flushAsError(e);
        }
        return true;
    }

    @Override
    public final boolean isFileBiggerThanWarnSize(Uri file) throws ImFileException {
        try {
            // Same rule as the max-size check, against the warning limit: 0 disables it, and any
            // failure returns true.
            long maxFileSize = mSettingManager.getFileWarningSize();
            if (maxFileSize == 0) {
                return false;
            }
            long fileSize = getFileSize(file);
            return fileSize > maxFileSize;
        } catch (Exception e) {
            LogUtil.log("Unable to determine if size of file ").add(file)
                    .add(" is bigger than warning size.").flushAsError(e);
        }
        return true;
    }

    @Override
    public final int getRecommendedScaleFactor(Uri image) throws ImFileException {
        InputStream stream = null;
        try {
            // A bounds-only decode fills outWidth and outHeight without allocating pixel memory.
            stream = mContentResolver.openInputStream(image);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            int maxSize = 1280;
            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;
            int scalefactor = 1;
            // Doubles the factor until both dimensions fit within 1280. Example: 4000x3000 gives 1
            // (4000 too wide), then 2 (2000 still too wide), then 4 (1000x750), which is returned.
            while (imageWidth / scalefactor > maxSize || imageHeight / scalefactor > maxSize) {
                scalefactor = scalefactor << 1;
            }
            if (LogUtil.DEBUG) {
                LogUtil.log(image).add(" dimensions ").add(imageWidth).add("x").add(imageHeight)
                        .add(" -> scalefactor ").add(scalefactor).flushAsDebug();
            }
            return scalefactor;
        } catch (IOException e) {
            throw new ImFileException("Failed to decode file " + image.toString() + "!");
        } finally {
            closeIfExists(stream);
        }
    }

    @Override
    public final Uri resizeImage(Uri image, int scaleFactor)
            throws ImUnableToResizeImageException {
        // The output directory lives on external storage, so the method fails early when that
        // storage is not mounted.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            throw new ImUnableToResizeImageException(
                    "Could not find external storage to save resized file to!");
        }
        // Synchronizing on the shared directory object keeps concurrent resizes from both trying
        // to create the directory at once.
        synchronized (mResizedFilesDir) {
            if (!mResizedFilesDir.isDirectory() && !mResizedFilesDir.mkdirs()) {
                throw new ImUnableToResizeImageException("Failed to create directory "
                        + mResizedFilesDir + "!");
            }
        }
        if (LogUtil.DEBUG) {
            LogUtil.log(image).add(" scalefactor ").add(scaleFactor).flushAsDebug();
        }
        // Decoding happens outside the try block below, so a decode failure propagates directly as
        // the exception thrown by internalBitmapResize.
        Bitmap bitmap = internalBitmapResize(image, scaleFactor);
        // Orientation correction is best effort: any failure is logged and the unrotated bitmap is
        // still written.
        try {
            Matrix rotationMatrix = getRotationalMatrix(image);
	    if (!rotationMatrix.isIdentity()) {
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), rotationMatrix, false);
                // The original is recycled only after a replacement exists, so the method never
                // continues with a recycled bitmap.
                if (rotatedBitmap != null) {
                    bitmap.recycle();
                    bitmap = rotatedBitmap;
                }
            }
        } catch (Exception e) {
            LogUtil.log("Orientation correction not supported for image ").add(image).add("!")
                    .flushAsError(e);
        }
        // The name comes from the current time in milliseconds; two resizes within the same
        // millisecond produce the same name, and createNewFile then fails for the second one.
        File file = new File(mResizedFilesDir, new StringBuffer("image")
                .append(System.currentTimeMillis()).append('.')
                .append("jpg").toString());
        FileOutputStream out = null;
        try {
            // The original size is read before writing so it can be compared with the output
            // afterwards.
            long size = getFileSize(image);
            if (!file.createNewFile()) {
                throw new ImUnableToResizeImageException("Could not create file "
                        + file.getPath() + "!");
            }
            // TODO move quality to settings
            int quality = 75;
            out = new FileOutputStream(file);
            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
            // Writes the bitmap as a JPEG at quality 75 into the newly created file.
            bitmap.compress(format, quality, out);

            long sizeResized = file.length();
            // If the JPEG came out larger than the source, the output is deleted and the method
            // throws; a failed delete is only logged.
            if (sizeResized > size) {
                if (!file.delete()) {
                    LogUtil.log("Failed to delete the resized image file for image ").add(image)
                            .add("!").flushAsError();
                }
                throw new ImUnableToResizeImageException("Unable to reduce "
                        + image.toString() + ". Resized file got bigger than the original!");
            }
            Uri resizedUri = Uri.fromFile(file);
            if (LogUtil.DEBUG) {
                LogUtil.log(image).add(" size ").add(size).add(" -> ").add(resizedUri)
                        .add(" size ").add(sizeResized).add(" scalefactor ").add(scaleFactor)
                        .flushAsDebug();
            }
            return resizedUri;
        } catch (OutOfMemoryError e) {
            throw new ImUnableToResizeImageException("Failed to resized image " + image
                    + " due to out of memory!");
        } catch (Exception e) {
            throw new ImUnableToResizeImageException("Unable to resize image " + image + "!", e);
        } finally {
            // Runs on success too: the JPEG is already written, so the stream can be closed and
            // the bitmap freed in every case.
            closeIfExists(out);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Takes the part of the document ID after the first colon as the MediaStore row ID and returns
     * that row's DATA path, or an empty string when nothing matches. An ID without a colon throws
     * here, and resizeImage logs it as an orientation failure.
     */
    private String getPathFromURIForMediaAuthority(Uri uri){
        String picturePath ="";
        String wholeID = DocumentsContract.getDocumentId(uri);

        // Split at colon, use second item in the array
        String id = wholeID.split(":")[1];

        String[] column = { MediaStore.Images.Media.DATA};

        // where id is equal to
        String sel = MediaStore.Images.Media._ID + "=?";

        Cursor cursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,column, sel, new String[] { id }, null);

        if (cursor != null) {
            try {
                if(cursor.moveToFirst()) {

                    picturePath = cursor.getString(cursor.getColumnIndex(column[0]));
                }
            }
            finally
            {
                cursor.close();
            }
        }
        return picturePath;
    }

    /**
     * Matches the URI's last path segment against DISPLAY_NAME and uses the first row returned, so
     * when several images share a name, any one of them may supply the path. The result is an
     * empty string when no row matches.
     */
    private String getPathFromURIForConversationFileProvider(Uri uri){
        String picturePath ="";

        String path = uri.getPath();
        String fileName = path.substring(path.lastIndexOf("/") + 1);


        String[] column = { MediaStore.Images.Media.DATA};

        // where display name is equal to
        String sel = MediaStore.Images.Media.DISPLAY_NAME + "=?";

        Cursor cursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,column, sel, new String[] { fileName }, null);

        if (cursor != null) {
            try {
                if(cursor.moveToFirst()) {

                    picturePath = cursor.getString(cursor.getColumnIndex(column[0]));
                }
            }
            finally
            {
                cursor.close();
            }
        }
        return picturePath;
    }
}
