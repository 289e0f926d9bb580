package com.sonyericsson.conversations.ui;

import android.net.Uri;

import com.sonyericsson.conversations.ui.attachments.actions.Attachment;

/**
 * Listener interface for communication between an EditorFragment
 * and its hosting activity.
 */
interface EditorFragmentListener {

    /**
     * Called when provisioning has been completed.
     */
    void notifyProvisioned();

    /**
     * Called by an EditorFragment when the user adds a new attachment through the fragment's UI.
     * @param attachment The attachment to add to the list of attachments.
     */
    void onAddAttachment(Attachment attachment);

    /**
     * Shows a "cannot add attachment at the moment" toast.
     */
    void showCannotAddAttachmentToast();

    /**
     * Called by an EditorFragment when the user removes an attachment through the fragment's UI.
     * @param uri The attachment to remove from the list of attachments.
     */
    void onRemoveAttachment(Uri uri);
}
