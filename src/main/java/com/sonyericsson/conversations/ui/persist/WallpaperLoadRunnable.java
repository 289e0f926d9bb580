/*
 * Reads a conversation's stored wallpaper file in the background so that a later getWallpaper call
 * finds the bitmap already cached. run derives the file key from the conversation id, then
 * loadFromFile decodes the file and caches the result.
 */
package com.sonyericsson.conversations.ui.persist;

import android.content.Context;

import com.sonyericsson.conversations.conversation.ConversationId;
import com.velnenor.conversations.debug.LogUtil;

import java.io.IOException;

/**
 * Runnable for preloading a wallpaper from file.
 */
public final class WallpaperLoadRunnable implements Runnable {
    final ConversationWallpaperManager manager;
    final Context context;
    final ConversationId conversationId;

    /**
     * Constructor.
     *
     * @param manager ConversationWallpaperManager manager instance
     * @param context Context
     * @param conversationId conversation id
     */
    public WallpaperLoadRunnable(ConversationWallpaperManager manager, final Context context,
            final ConversationId conversationId) {
        this.manager = manager;
        this.context = context;
        this.conversationId = conversationId;
    }

    @Override
    public void run() {
        try {
            // The key is a non-negative hash of the conversation key, the same name
            // WallpaperStoreRunnable writes the file under.
            String key = ConversationWallpaperManager.getWallpaperKeyFor(conversationId);
            manager.loadFromFile(context, key);
        } catch (IOException e) {
            // A missing or undecodable file leaves the cache unchanged, and the failure is logged
            // only in debug builds.
            if (ConversationWallpaperManager.DEBUG) {
                LogUtil.w("Failed to load file", e);
            }
        }
    }
}
