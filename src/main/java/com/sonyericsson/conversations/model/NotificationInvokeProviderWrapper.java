package com.sonyericsson.conversations.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

/**
 * Content Provider wrapper of notification invoke class.
 */
public final class NotificationInvokeProviderWrapper {

    private static final Uri MEDIA_INTERNAL_URI = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;

    /**
     * Return the database _id found by file name.
     *
     * @param context Context of the caller.
     * @param fileName file name or ringer name that has been saved in MediaStore
     *            or ringer Manager.
     * @return -1 if there is an error else _id, note that if the is no item found
     *         in notification uri, it also return -1.
     */
    public static long getMediaIdByFileName(Context context, String fileName) {
        if (context == null) {
            return -1;
        }

        final String[] columns = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME
        };

        // Only notification sounds on internal storage are searched.
        String where = MediaStore.Audio.Media.IS_NOTIFICATION + "=1";

        Cursor cursor = context.getContentResolver().query(
                MEDIA_INTERNAL_URI, columns, where, null, null);

        long result = -1;

        try {
            if (cursor != null) {
                final int displayNameIndex =
                        cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);

                final int idIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);

                // On an empty cursor moveToFirst leaves isAfterLast true, so the loop does not
                // run.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    final String displayName = cursor.getString(displayNameIndex);
                    // Display names are compared ignoring case; the first match wins and -1
                    // remains when none match.
                    if (displayName.equalsIgnoreCase(fileName)) {
                        // The _id is unique, so we are done here.
                        result = cursor.getLong(idIndex);
                        break;
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Get the MediaStore Uri that the notification ringtone is stored on.
     *
     * @return the notification media uri.
     */
    public static Uri getMediaInfoUri() {
        return MEDIA_INTERNAL_URI;
    }

    /**
     * Get the name of current notification ringtone.
     * @param ctx Context of the caller.
     * @return null if there is an error else the name of notification ringtone.
     */
    public static String getNotificationSound(Context ctx) {
        String sound = null;
        if (ctx == null) {
            return null;
        }
        // Reads the raw setting row for NOTIFICATION_SOUND; any query failure leaves the result
        // null.
        final String where = "name= ?";
        final String[] paras = new String[] {Settings.System.NOTIFICATION_SOUND};

        Cursor cursor = null;
        try {
            cursor = ctx.getContentResolver().query(
                    Settings.System.CONTENT_URI, null, where, paras, null);
            if (cursor != null && cursor.moveToFirst()) {
                sound = cursor.getString(cursor.getColumnIndex("value"));
            }
        } catch (Exception e) {
            // return null sound in this case
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return sound;
    }
}
