package com.sonyericsson.conversations.provider;

import android.net.Uri;

/**
 * Conversations static database definitions.
 */
public final class Conversations {

    /**
     * Read-only view of the settings table; query returns a single row whose cells follow the
     * order of the SettingsColumns constants.
     */
    public static final class Settings implements SettingsColumns {
        /**
         * Content URI: Settings table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.sonyericsson.conversations/settings");
    }

    /**
     * Column settings available in the Settings table.
     */
    public interface SettingsColumns {

        /**
         * Return the MMS maximum size in KB.
         */
        public static final String MMS_MAX_SIZE = "mms_max_size";

        /**
         * Return the maximum number of recipients.
         */
        public static final String MAX_RECIPIENTS = "max_recipients";

        /**
         * Return the MMS maximum larger image dimension for resize, ex 640.
         */
        public static final String MMS_IMAGE_MAX_LARGER_DIMENSION = "mms_image_max_larger_dimension";

        /**
         * Return the MMS maximum smaller image dimension for resize, ex 480.
         */
        public static final String MMS_IMAGE_MAX_SMALLER_DIMENSION = "mms_image_max_smaller_dimension";
    }
}
