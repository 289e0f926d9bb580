/*
 * Supplies photo bytes for recipient chips: each request starts a background task that builds the
 * contact image for the entry's destination and encodes it as JPEG, then stores the bytes on the
 * entry and notifies the optional callback on the main thread.
 */
package com.sonyericsson.conversations.ui.recipientlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.android.ex.chips.PhotoManager;
import com.android.ex.chips.RecipientEntry;
import com.bumptech.glide.Glide;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.util.ImageHandler;

import java.io.ByteArrayOutputStream;

/**
 * A simple {@link PhotoManager} that loads the chips contact image of a recipient entry
 * as JPEG bytes.
 */
public final class CustomPhotoManager implements PhotoManager {

    Context mContext;

    /**
     * Creates a CustomPhotoManager
     *
     * @param context the context
     */
    public CustomPhotoManager(Context context) {
        mContext = context;
    }

    @Override
    public void populatePhotoBytesAsync(
            final RecipientEntry entry, final PhotoManagerCallback callback) {
        // The serial executor runs photo loads one at a time, in request order, not in parallel.
        new AsyncTask<Void, Void, byte[]>() {

            @Override
            protected void onPostExecute(byte[] bytes) {
                entry.setPhotoBytes(bytes);
                if (callback != null) {
                    callback.onPhotoBytesAsynchronouslyPopulated();
                }
            }

            @Override
            protected byte[] doInBackground(final Void... params) {
                // The participant is built from the entry's destination alone; no other entry
                // field feeds the image lookup.
                Participant p = new Participant(entry.mDestination);
                Bitmap chipsContactImage =
                        ImageHandler.getChipsContactImage(Glide.with(mContext), mContext, p);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                // Quality 100 is the highest JPEG setting, giving the least lossy encoding.
                chipsContactImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] byteArray = stream.toByteArray();

                return byteArray;
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

}
