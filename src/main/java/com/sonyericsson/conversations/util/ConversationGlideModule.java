package com.sonyericsson.conversations.util;

import com.bumptech.glide.Glide;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

public class ConversationGlideModule implements GlideModule {
    /**
     * Hooks the contact loader into Glide so GlideContactDataModel requests resolve to
     * InputStreams.
     */
    @Override
    public final void registerComponents$6690f2bc(Glide glide) {
        glide.register(GlideContactDataModel.class, InputStream.class,
                new ContactImageLoader.ContactImageLoaderFactory());
    }
}
