package com.velnenor.android.vcard;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Builds a {@link VCardEntry} from the properties a {@link VCardParser_V21} reads, and hands each
 * finished entry to the handlers.
 */
public class VCardEntryConstructor {

    private final List<VCardEntryHandler> mEntryHandlers = new ArrayList<VCardEntryHandler>();
    private VCardEntry mCurrentEntry;

    public void addEntryHandler(VCardEntryHandler entryHandler) {
        mEntryHandlers.add(entryHandler);
    }

    void onEntryStarted() {
        mCurrentEntry = new VCardEntry();
    }

    void onPropertyCreated(String name, Set<String> types, List<String> values) {
        // mCurrentEntry is null before the first BEGIN:VCARD and after each END:VCARD, so a
        // property sent outside a card throws a NullPointerException here.
        mCurrentEntry.addProperty(name, types, values);
    }

    void onEntryEnded() {
        for (VCardEntryHandler entryHandler : mEntryHandlers) {
            entryHandler.onEntryCreated(mCurrentEntry);
        }
        // Cleared only after every handler has the entry; the next card starts with a new
        // VCardEntry, not a reused one.
        mCurrentEntry = null;
    }
}
