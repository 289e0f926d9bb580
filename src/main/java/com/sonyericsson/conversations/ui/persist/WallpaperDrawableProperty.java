package com.sonyericsson.conversations.ui.persist;

import android.content.Context;
import android.view.View;

import com.sonyericsson.conversations.conversation.ConversationId;
import com.velnenor.forklift.HeavyProperty;

/**
 * Heavy property for loading wallpaper drawables.
 */
public final class WallpaperDrawableProperty extends HeavyProperty {
    final ConversationWallpaperManager manager;
    final Context context;
    final View view;
    final ConversationId conversationId;

    /**
     * Constructor.
     * @param manager ConversationWallpaperManager instance
     * @param context Context
     * @param view view to load wallpaper for
     * @param conversationId The conversation id the wallpaper is associated with
     */
    public WallpaperDrawableProperty(ConversationWallpaperManager manager, final Context context,
            final View view, final ConversationId conversationId) {
        // The property gets no key.
        super(null);
        this.manager = manager;
        this.context = context;
        this.view = view;
        this.conversationId = conversationId;
    }

    @Override
    public Object onBackground() throws Exception {
        // Runs on the property's background thread, as getWallpaper requires, because it may block
        // on I/O. A null result means the conversation has no wallpaper.
        return manager.getWallpaper(context, view, conversationId);
    }
}
