package com.android.ex.chips;

/**
 * One destination (phone number or email address) of a recipient, as shown in the dropdown and
 * held by a chip.
 */
public class RecipientEntry {

    /**
     * Contact id of an entry that belongs to no contact, such as a typed address.
     */
    private static final long INVALID_CONTACT = -1;

    public final String mDisplayName;
    public final String mDestination;
    public final int mDestinationType;
    public final String mDestinationLabel;
    /**
     * -1 for entries not backed by a contact; those are looked up again after typed chips are
     * made.
     */
    public final long mContactId;
    /**
     * True for the entry that represents its contact in the dropdown; further destinations of
     * the same contact are second level.
     */
    public final boolean mIsFirstLevel;
    public final boolean mIsImContact;
    /**
     * False for a typed text that is neither a phone number nor an email address.
     */
    public final boolean mIsValid;
    /**
     * Set from the photo fetch, possibly off the UI thread, hence the synchronized accessors.
     */
    private byte[] mPhotoBytes;

    private RecipientEntry(String displayName, String destination, int destinationType,
            String destinationLabel, long contactId, boolean isFirstLevel, boolean isValid,
            boolean isImContact) {
        mDisplayName = displayName;
        mDestination = destination;
        mDestinationType = destinationType;
        mDestinationLabel = destinationLabel;
        mContactId = contactId;
        mIsFirstLevel = isFirstLevel;
        mIsValid = isValid;
        mIsImContact = isImContact;
    }

    /**
     * An entry for an address that is not backed by a contact, shown by its address.
     */
    public static RecipientEntry constructFakeEntry(String address, boolean isValid) {
        // The address doubles as display name, so a chip shows it. The entry has no type or label
        // and is first level; only here can it be invalid.
        return new RecipientEntry(address, address, 0, null, INVALID_CONTACT, true, isValid,
                ChipsSupportUtil.isImContact(address));
    }

    /**
     * The display name source, data id, photo thumbnail uri and lookup key are part of the
     * callers' call form; the entry keeps what chips and the dropdown show.
     */
    public static RecipientEntry constructTopLevelEntry(String displayName, int displayNameSource,
            String destination, int destinationType, String destinationLabel, long contactId,
            long dataId, String thumbnailUri, String lookupKey, boolean isImContact) {
        return new RecipientEntry(displayName, destination, destinationType, destinationLabel,
                contactId, true, true, isImContact);
    }

    public static RecipientEntry constructSecondLevelEntry(String displayName,
            int displayNameSource, String destination, int destinationType,
            String destinationLabel, long contactId, long dataId, String thumbnailUri,
            String lookupKey, boolean isImContact) {
        // Same as a top-level entry but second level: another destination of a contact already
        // listed.
        return new RecipientEntry(displayName, destination, destinationType, destinationLabel,
                contactId, false, true, isImContact);
    }

    public synchronized void setPhotoBytes(byte[] photoBytes) {
        mPhotoBytes = photoBytes;
    }

    public synchronized byte[] getPhotoBytes() {
        return mPhotoBytes;
    }
}
