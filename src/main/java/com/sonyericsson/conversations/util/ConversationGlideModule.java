/*
 * Registers the contact loader factory with Glide so that GlideContactDataModel requests are
 * turned into InputStreams by ContactImageLoader; no Glide options are changed.
 */
package com.sonyericsson.conversations.util;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

public class ConversationGlideModule implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
        glide.register(GlideContactDataModel.class, InputStream.class,
                new ContactImageLoader.ContactImageLoaderFactory());
    }
}
