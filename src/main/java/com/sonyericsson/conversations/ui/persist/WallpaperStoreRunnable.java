/*
 * Writes an already cropped wallpaper bitmap to the conversation's PNG file in the private
 * wallpaper directory, and on any write failure removes the conversation's wallpaper altogether.
 * setWallpaper caches the same bitmap first and then queues this runnable on the manager's
 * executor under the wallpaper key. A reader that misses the cache waits on that key before
 * checking whether the file exists.
 */
package com.sonyericsson.conversations.ui.persist;

import android.content.Context;
import android.graphics.Bitmap;

import com.sonyericsson.conversations.conversation.ConversationId;
import com.velnenor.conversations.debug.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * WallpaperStoreRunnable takes care of storing a user selected wallpaper
 * to the user data directory.
 */
public final class WallpaperStoreRunnable implements Runnable {
    final ConversationWallpaperManager manager;
    final Context context;
    final Bitmap croppedBitmap;
    final String key;
    final ConversationId conversationId;

    /**
     * Constructor.
     * @param manager ConversationWallpaperManager instance
     * @param context Context
     * @param croppedBitmap bitmap to store
     * @param key cache key for the bitmap
     * @param conversationId conversation id for the wallpaper
     */
    public WallpaperStoreRunnable(ConversationWallpaperManager manager, final Context context,
            final Bitmap croppedBitmap, final String key, final ConversationId conversationId) {
        this.manager = manager;
        this.context = context;
        this.croppedBitmap = croppedBitmap;
        this.key = key;
        this.conversationId = conversationId;
    }

    @Override
    public void run() {
        try {
            File storeFile = manager.getFilename(context, key);
            // try-with-resources closes the stream whether compression succeeds or throws.
            try (FileOutputStream fileOutput = new FileOutputStream(storeFile)) {
                // compress reports failure through its return value instead of throwing, so a
                // false result is turned into an IOException to reach the same cleanup path.
                if (!croppedBitmap.compress(ConversationWallpaperManager.WALLPAPER_FORMAT, 100,
                        fileOutput)) {
                    throw new IOException("Failed to store " + storeFile.getAbsolutePath());
                }

                if (ConversationWallpaperManager.DEBUG) {
                    LogUtil.i("Wallpaper for " + key
                            + " stored in file: " + storeFile.getAbsolutePath());
                }

                fileOutput.flush();
            }
        } catch (IOException e) {
            // deleteWallpaper drops and recycles the cached bitmap, deletes any partly written
            // file and invalidates the has-wallpaper property. The conversation then shows no
            // wallpaper, rather than a cached image with no file behind it.
            LogUtil.w("Failed to store file in data directory, removing wallpaper.");
            try {
                manager.deleteWallpaper(context, conversationId);
            } catch (IOException e2) {
                LogUtil.w("Failed to remove wallpaper.");
            }
        }
    }
}
