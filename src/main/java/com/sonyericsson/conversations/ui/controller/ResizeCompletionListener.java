/*
 * Declares the result callbacks of a resize batch: one per resized image or video, one per failed
 * image or video, and one carrying the files that cannot be resized; ResizeManager forwards each
 * to one optional implementer.
 */
package com.sonyericsson.conversations.ui.controller;

import android.net.Uri;

import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.model.JoynMessage;

import java.util.List;

/**
 * Interface for handling events related to completed or errors for media resizing
 */
public interface ResizeCompletionListener {

    void onImageResizeCompleted(Conversation conversation, Uri content);

    void onVideoResizeCompleted(Conversation conversation, Uri content);

    void onVideoResizeError(Conversation conversation, String fileName);

    void onNonResizableMediaFound(Conversation conversation, JoynMessage joynMessage, List<Uri> uris);

    void onImageResizeError(String fileName);
}
