package com.sonyericsson.conversations.ui.util;

import java.io.File;

/**
 * Listener interface used by SaveMessageContent* classes to inform about the status of saving contents.
 */

public interface SaveMessageContentListener {

    /**
     * Called when save process was successful.
     *
     * @param savedFile The new file object referring to saved file.
     */
    void onMessageContentSaved(File savedFile);

    /**
     * Called when the process failed the save process.
     */
    void onMessageContentSaveException();
}
