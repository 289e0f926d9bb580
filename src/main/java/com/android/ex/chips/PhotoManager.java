package com.android.ex.chips;

/**
 * Utility interface to fetch photo for contacts asynchronously.
 */
public interface PhotoManager {

    /**
     * Notified once the photo bytes of an entry have been populated.
     */
    public interface PhotoManagerCallback {

        /**
         * Takes no arguments, so the receiver has to look at the entry it passed to
         * populatePhotoBytesAsync to find the bytes.
         */
        public void onPhotoBytesAsynchronouslyPopulated();
    }

    /**
     * Asynchronously populates the photo for the entry.
     *
     * @param entry The entry to fetch photos for.
     * @param callback The method that will be called once the photo is fetched.
     */
    public void populatePhotoBytesAsync(RecipientEntry entry, PhotoManagerCallback callback);

}
