package com.sonyericsson.provider;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.Telephony;

/**
 * URIs for provider paths and query options that are not in the platform Telephony class.
 */
public final class TelephonyExtra {
    /**
     * The uri to get the conversations
     */
    public static final Uri SIMPLE_THREADS_CONTENT_URI =
            Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build();

    /**
     * The Complete-conversations uri
     */
    public static final Uri URI_COMPLETE_CONVERSATION = Telephony.MmsSms.CONTENT_URI.buildUpon()
            .appendPath("complete-conversations").build();

    /**
     * Implements {@link Telephony.CanonicalAddressesColumns} and specifies a URI of its own
     */
    public static final class CanonicalAddresses implements Telephony.CanonicalAddressesColumns {
        /**
         * The content:// style URL for "canonical_addresses" table
         */
        public static final Uri CONTENT_URI = Telephony.MmsSms.CONTENT_URI.buildUpon()
                .appendPath("canonical-addresses").build();
    }

    /**
     * The threads with their counts of unread, failed and undelivered messages
     */
    public static final class SemcThreads {
        public static final Uri CONTENT_URI = Telephony.MmsSms.CONTENT_URI.buildUpon()
                .appendPath("semc-threads").build();
    }

    /**
     * SMS paths that are not in the platform Telephony class
     */
    public static final class SmsExtra {
        /**
         * Drafts, several of which may be kept in one thread
         */
        public static final Uri MULTIPLE_DRAFTS_URI = Telephony.Sms.CONTENT_URI.buildUpon()
                .appendPath("multiple-drafts").build();
    }

    /**
     * Returns an extended URI to a Mms message
     * @param id The _id value of the message to fetch
     * @return The message Uri
     */
    public static final Uri getContentUriForMmsMessage(long id) {
        // The builder round trip rebuilds the same Uri from the appended id.
        return ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, id)
                .buildUpon().build();
    }
}
