package com.sonyericsson.conversations.ui.attachments;

import android.net.Uri;

import androidx.databinding.ObservableMap;

import com.sonyericsson.conversations.ui.attachments.actions.Attachment;

/**
 * Hooks to be implemented by the host in order to
 * perform the necessary operations on an AttachmentPile.
 */

public interface AttachmentTarget {

    /**
     * This method tells the AttachmentPile if AttachmentBarActions can add more
     * attachments
     *
     * @return <code>true</code> if we can add more files; <code>false</code> otherwise
     */
    boolean canAddMoreAttachments();

    /**
     * Gets the current message size
     *
     * @return current message size in bytes
     */
    int getCurrentMessageSize();

    /**
     * Gets the remaining size the current message can be increased before
     * it exceeds the maximum allowed message size
     *
     * @return The remaining message size in bytes
     */
    int getCurrentRemainingSize();

    /**
     * Check if an IM message is being composed
     *
     * @return Returns true if an IM message is being composed
     */
    boolean isComposingImMessage();

    /**
     * Add a {@link ObservableMap.OnMapChangedCallback} that will be triggered when the pile items change
     *
     * @param onMapChangedCallback The callback.
     */
    void addPileItemChangedListener(final ObservableMap.OnMapChangedCallback onMapChangedCallback);

    /**
     * Add an {@link Attachment} to the message state
     *
     * @param attachment The Attachment to add
     *
     * @return true if it was successfully added
     */
    boolean addAttachment(final Attachment attachment);

    /**
     * Deletes an attachment from the message state
     *
     * @param attachmentUri The URI of the attachment to remove
     */
    void removeAttachment(final Uri attachmentUri);

    /**
     * Check if the gallery media exists
     *
     * @param uri The URI sent from the Gallery
     *
     * @return true if it does
     */
    boolean galleryMediaExists(final Uri uri);
}
