package com.sonyericsson.conversations.draft;

/**
 * Defines listener objects that can receive draft changes.
 */
public interface DraftsListener {

    /**
     * Called when a draft saved to database.
     */
    void onDraftSaved();

    /**
     * Called when a draft deleted from database.
     */
    void onDraftDeleted();

    /**
     * Called when a scheduled draft deleted from database.
     */
    void onScheduledDraftDeleted();
}
