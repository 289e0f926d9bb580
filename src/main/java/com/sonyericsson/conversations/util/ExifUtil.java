package com.sonyericsson.conversations.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ExifUtil {

    /**
     * Only the first 100 bytes are scanned. An orientation tag placed beyond that gives 0.
     */
    private static final int NBR_BYTES_TO_READ = 100;

    public static int getImageOrientation(byte[] imageData) {
        if (imageData != null) {
            return getExifOrientationFromByteArray(imageData);
        } else {
            return 0;
        }
    }

    public static int getOrientation(Context context, Uri uri) {
        int orientation = 0;
        if (uri != null) {
            orientation = getExifOrientationFromDatabase(context, uri);
            // 0 doubles as "unknown". The database path returns ORIENTATION_NORMAL rather than 0
            // once a row is found, so the stream is read only when the lookup yields nothing.
            if (orientation == 0) { // No picture orientation in
                // database, read from stream
                orientation = getExifOrientationFromStream(context, uri);
            }
        }
        return orientation;
    }

    private static int getExifOrientationFromStream(final Context context, final Uri dataUri) {
        // If image is of JPEG format, try to read exif to get orientation of picture.
        return getExifOrientationFromStream(context, dataUri, false);
    }

    /**
     * Get the Exif orientation of the image at the URI. Only JPEG images are read unless
     * skipTypeCheck is true.
     * 
     * @params skipTypeCheck, set this to true to get rid of the type check, and be able to read
     * image types that previously not where read.
     */
    static int getExifOrientationFromStream(final Context context, final Uri dataUri,
            final boolean skipTypeCheck) {
        int result = 0;
        ContentResolver cr = context.getContentResolver();
        if (cr != null) {
            InputStream is = null;
            String mediaType = MediaUtil.getMimeType(context, dataUri);
            // skipTypeCheck lets non-JPEG or untyped data reach the byte scanner.
            if (isJpeg(mediaType) || skipTypeCheck) {
                try {
                    is = cr.openInputStream(dataUri);
                    // The stream is closed inside getExifOrientationFromStream(InputStream), but
                    // only if reading does not throw.
                    result = getExifOrientationFromStream(is);
                } catch (FileNotFoundException e) {
                    Log.e("ExifUtil", "File not found: " + dataUri.toString());
                } catch (IOException e) {
                    Log.e("ExifUtil", "Failed to read file: " + dataUri.toString());
                }
            }
        }
        return result;
    }

    static int getExifOrientationFromByteArray(byte[] imageData) {
        int result = 0;
        try {
            final InputStream is = new ByteArrayInputStream(imageData);
            result = getExifOrientationFromStream(is);
        } catch (IOException e) {
            Log.e("ExifUtil", "Failed to get orientation from byte array");
        }
        return result;
    }

    /**
     * Read orientation value from the Exif data in the first bytes of the stream.
     * The stream is closed after reading.
     * 
     * @param is the input stream.
     * @return The orientation value, 0 if none was found.
     * @throws IOException
     */
    static int getExifOrientationFromStream(final InputStream is) throws IOException {
        int result = 0;
        if (is != null) {
            // Verify that file is a supported image format (only JPEG is supported for today)
            final byte[] buf = new byte[NBR_BYTES_TO_READ];
            // A single read may return fewer than 100 bytes, or -1 at end of stream. All loop
            // bounds use sizeBuf, so short data simply finds nothing.
            final int sizeBuf = is.read(buf, 0, NBR_BYTES_TO_READ);
            is.close();

            boolean foundOrientationTag = false;
            boolean bigEndianMotorola = false;
            int index;

            // Find the Exif identifier
            index = 6;
            while (index < sizeBuf - 4 && foundOrientationTag == false) {
                if (buf[index] == 'E' && buf[index + 1] == 'x' && buf[index + 2] == 'i'
                        && buf[index + 3] == 'f') {
                    foundOrientationTag = true;
                    // Together with the index++ below, this moves 6 bytes past "Exif", skipping
                    // the "Exif\0\0" identifier onto the TIFF header.
                    index += 5;
                }
                index++;
            }

            // Check correct TIFF marker byte order, big endian Motorola format encoding or little
            // Intel
            if (foundOrientationTag == true) {
                foundOrientationTag = false;
                // The byte-order check advances index past the "II" or "MM" pair's first byte
                // before the loop exits.
                while (index < sizeBuf - 2 && foundOrientationTag == false) {
                    if (buf[index] == 'I' && buf[index + 1] == 'I') {
                        bigEndianMotorola = false;
                        foundOrientationTag = true;
                    } else if (buf[index] == 'M' && buf[index + 1] == 'M') {
                        bigEndianMotorola = true;
                        foundOrientationTag = true;
                    }
                    index++;
                }
            }

            // Check correct first IFD created, the 8 indicates the first IFD is located directly
            // after the TIFF header
            if (foundOrientationTag == true) {
                // index now points one byte into the "II"/"MM" pair. Adding 3 reaches the first
                // byte of the 4-byte IFD offset: the low byte in little endian, and buf[index + 3]
                // is the low byte in big endian.
                index += 3;
                foundOrientationTag = false;
                if (bigEndianMotorola == false) {
                    // Reads are bounded by sizeBuf, so a stream that ends just after the
                    // byte-order mark finds nothing.
                    if (index < sizeBuf && buf[index] == 8) {
                        foundOrientationTag = true;
                    }
                } else if (index + 3 < sizeBuf && buf[index + 3] == 8) {
                    foundOrientationTag = true;
                }
            }

            // Find Orientation Tag, 0x0112 = tag marker, 3 = unsigned short for data format, 1 =
            // one component
            if (foundOrientationTag == true) {
                foundOrientationTag = false;
                // The 10-byte bound keeps index + 9 inside the data read.
                while (index < sizeBuf - 10 && foundOrientationTag == false) {
                    if (bigEndianMotorola == false) {
                        if (buf[index] == 0x12 && buf[index + 1] == 0x01
                                && buf[index + 2] == 0x03 && buf[index + 3] == 0x00
                                && buf[index + 4] == 0x01 && buf[index + 5] == 0x00
                                && buf[index + 6] == 0x00 && buf[index + 7] == 0x00) {

                            foundOrientationTag = true;
                            // The entry layout is tag(2) type(2) count(4) value. In little endian
                            // the value's low byte comes first, at +8. In big endian the low byte
                            // of a short is at +9.
                            result = buf[index + 8];
                        }
                    } else if (buf[index] == 0x01 && buf[index + 1] == 0x12
                            && buf[index + 2] == 0x00 && buf[index + 3] == 0x03
                            && buf[index + 4] == 0x00 && buf[index + 5] == 0x00
                            && buf[index + 6] == 0x00 && buf[index + 7] == 0x01) {

                        foundOrientationTag = true;
                        result = buf[index + 9];
                    }
                    index++;
                }
            }
        }
        return result;
    }

    /**
	 * Used to get the exif orientation of the file at the given URI.
	 * Only media URIs are looked up, returns 0 otherwise or if the lookup fails.
	 * Reads images orientation from database, this functionality may not be available on all platforms.
	 * 
	 * @param context The android context
	 * @param uri     The uri of the file
	 * @return        The orientation of the file
	 */
    private static int getExifOrientationFromDatabase(Context context, Uri uri) {
        int orientation = 0;
        if (isMediaUri(uri)) {
            ContentResolver cr = context.getContentResolver();
            if (cr != null) {
                Cursor cursor = null;
                try {
                    String[] mediaProjection = {MediaStore.Images.ImageColumns.ORIENTATION};
                    cursor = SqliteWrapper.query(context, cr, uri, mediaProjection, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            int orientationDegrees = cursor.getInt(0);
                            // Angles other than 90, 180 or 270, including 0, map to
                            // ORIENTATION_NORMAL, which is non-zero, so the stream fallback is
                            // skipped.
                            orientation = angleToExifOrientation(orientationDegrees);
                        }
                    }
                } catch (Exception e) {
                    // Database might not be supported
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return orientation;
    }

    private static int angleToExifOrientation(int angle) {
        int exifOrientation;
        switch (angle) {
            case 90:
                exifOrientation = ExifInterface.ORIENTATION_ROTATE_90;
                break;
            case 180:
                exifOrientation = ExifInterface.ORIENTATION_ROTATE_180;
                break;
            case 270:
                exifOrientation = ExifInterface.ORIENTATION_ROTATE_270;
                break;
            default:
                exifOrientation = ExifInterface.ORIENTATION_NORMAL;
                break;
        }
        return exifOrientation;
    }

    private static boolean isJpeg(String mediaType) {
        return "image/jpeg".equalsIgnoreCase(mediaType)
                || "image/jpg".equalsIgnoreCase(mediaType);
    }

    private static boolean isMediaUri(Uri uri) {
        String authority = uri.getAuthority();
        // Only the media provider authority is queried. Other URIs return 0 without touching the
        // database.
        return MediaStore.AUTHORITY.equals(authority);
    }

    public static Matrix getTransformationMatrix(int exifOrientation) {
        Matrix matrix = new Matrix();
        // Mirrored and transposed orientations are not handled, and any other value yields the
        // identity matrix.
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(270);
                break;
        }
        return matrix;
    }

}
