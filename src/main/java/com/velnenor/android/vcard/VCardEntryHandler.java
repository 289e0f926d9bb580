package com.velnenor.android.vcard;

/**
 * Receives the entries a {@link VCardEntryConstructor} builds.
 */
public interface VCardEntryHandler {

    /**
     * Called once for each card, when its END:VCARD is read.
     */
    void onEntryCreated(VCardEntry entry);
}
