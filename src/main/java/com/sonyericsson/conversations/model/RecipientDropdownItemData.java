package com.sonyericsson.conversations.model;

import com.android.ex.chips.RecipientEntry;

/**
 * Class for specify extra data for a RecipientEntry.
 */
public final class RecipientDropdownItemData {
    /**
     * Formatted name for recipient. Bold textSpans for matched characters.
     */
    public CharSequence mStyledName;

    /**
     * Formatted phone/email for recipient. Bold textSpans for matched characters.
     * Bold italic textSpans for the destination part of a filtered list.
     */
    public CharSequence mStyledDestination;

    /**
     * Original recipientEntry for this data item.
     */
    public RecipientEntry mRecipientEntry;

    public CharSequence getDestination() {
        CharSequence result = mStyledDestination;
        // Both branches end with "" for a null destination, so callers never get null.
        if (result == null) {
            result = null;
        }
        return result == null ? "" : result;
    }
}
