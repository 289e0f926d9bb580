package com.sonyericsson.conversations.draft;

/**
 * Defines listener objects that can receive draft changes.
 */
public interface DraftsListener {

    /**
     * Called when a draft saved to database.
     */
    void onDraftSaved$4ab61853();

    /**
     * Called when a draft deleted from database.
     */
    void onDraftDeleted$4ab61853();

    /**
     * Called when a scheduled draft deleted from database.
     */
    void onScheduledDraftDeleted$1349ef();
}
