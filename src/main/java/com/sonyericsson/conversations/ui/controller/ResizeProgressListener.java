package com.sonyericsson.conversations.ui.controller;

import android.net.Uri;

import com.sonyericsson.conversations.conversation.Conversation;

/**
 * Interface for handling events related to status and errors for media resizing
 */
public interface ResizeProgressListener extends ResizeCompletionListener {

    /**
     * Indicates that video progress has been updated for a particular conversation.
     *
     * @param conversation the conversation this progress is done for
     * @param progress percent progress indicate.
     * @param fileName the uri of the file that is being resized.
     */
    void onVideoResizeProgress(Conversation conversation, int progress, Uri fileName);
}
