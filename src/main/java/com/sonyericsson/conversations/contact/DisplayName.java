package com.sonyericsson.conversations.contact;

/**
 * Display name abstraction for treating the different ways of getting a name in the same way.
 *
 */
public final class DisplayName {
    /**
     * True if the display name is the actual fallback of just a number.
     */
    private boolean mIsFallback;

    /**
     * The display name.
     */
    private String mDisplayName;

    /**
     * True if the display name is from IM.
     */
    boolean mIsImDisplayName;

    /**
     * Creates an instance of this class representing a phone book display name.
     *
     * @param displayName the display name
     * @param number the number - used for fallback
     * @return a display name instance
     */
    static DisplayName fromContactDisplayName(String displayName, String number) {
        // Phone book names and the plain address fallback are never marked as IM names.
        DisplayName result = new DisplayName(displayName, number);
        result.mIsImDisplayName = false;
        return result;
    }

    /**
     * Creates a display name, falling back to the number when no name is given.
     *
     * @param displayName the display name
     * @param number the number - used for fallback
     */
    DisplayName(String displayName, String number) {
        // A null name falls back to the number and is marked as fallback; an empty name is kept as
        // is.
        if (displayName != null) {
            mDisplayName = displayName;
            mIsFallback = false;
        } else {
            mDisplayName = number;
            mIsFallback = true;
        }
    }

    @Override
    public String toString() {
        return mDisplayName;
    }
}
