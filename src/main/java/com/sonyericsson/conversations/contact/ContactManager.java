package com.sonyericsson.conversations.contact;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.sonyericsson.conversations.util.ContactLookup;
import com.sonyericsson.conversations.util.ParticipantUtils;
import com.sonyericsson.conversations.util.PhoneNumberFormatUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.exception.NotAPhoneNumberException;
import com.velnenor.conversations.exception.UnableToGetContactPhotoException;
import com.velnenor.jms.contact.ImContactApi;
import com.velnenor.jms.contact.ImContactId;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * A class for fetching display names.
 * Tries in order of priority: contact display name, im display name and address.
 *
 */
public final class ContactManager {

    /**
     * Set to true to log everything that is going on in this and related classes.
     */
    private static final boolean DEBUG = LogUtil.DEBUG_LOG;

    /**
     * The application context.
     */
    public Context mAppCtx;

    /**
     * For fetching display names from phone book.
     */
    private ContactLookup mContactLookup;

    /**
     * To fetch the display name from IM. Used as fallback for contact names.
     */
    private ImContactApi mImContactApi;

    /**
     * Will keep a set of blocked numbers.
     */
    private Set<String> mBlockedNumbers = new HashSet<String>();

    /**
     * To indicate if the person map is being updated or not.
     */
    public boolean mIsUpdatingPersonMap;

    /**
     * Constructor.
     *
     * @param appCtx the application context
     * @param contactLookup used to lookup contact info
     * @param imContactApi used to lookup names using IM
     */
    public ContactManager(Application appCtx, ContactLookup contactLookup, ImContactApi imContactApi) {
        // References are released by cleanup(); after that, any lookup on this manager will fail.
        mAppCtx = appCtx;
        mContactLookup = contactLookup;
        mImContactApi = imContactApi;
    }

    /**
     * Releases the references held by this manager.
     */
    public void cleanup() {
        mImContactApi = null;
        mContactLookup = null;
        mAppCtx = null;
    }

    /**
     * Gets resample factor for fetching a contact photo, so that we fetch the most
     * suitable sized version for showing in the UI.
     *
     * @param contactUri the contact to get the photo for
     * @param maxWidth the maximum width you wish to scale down from
     * @param maxHeight the maximum height you wish to scale down from
     * @return the resample factor
     * @throws UnableToGetContactPhotoException if the contact photo could not be fetched
     */
    private int getContactPhotoResampleFactor(Uri contactUri, int maxWidth, int maxHeight)
            throws UnableToGetContactPhotoException {
        int resampleFactor;
        if (DEBUG) {
            LogUtil.log("contactUri '")
                    .add(contactUri)
                    .add("' maxWidth ")
                    .add(maxWidth)
                    .add(" maxHeight ")
                    .add(maxHeight)
                    .flushAsVerbose();
        }
        // The stream is opened only to read the image bounds; getContactPhoto opens a second
        // stream to decode the pixels.
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
                mAppCtx.getContentResolver(),
                contactUri,
                true);
        if (input == null) {
            // Contact has no photo
            throw new UnableToGetContactPhotoException(
                    "Could not get resampleFactor for contact photo associated with "
                    + "contactUri '"
                    + contactUri
                    + "'!");
        }

        double widthResampleFactor;
        double heightResampleFactor;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds only outWidth and outHeight are filled in, so no bitmap
            // memory is allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, options);
            widthResampleFactor = (double)options.outWidth / maxWidth;
            heightResampleFactor = (double)options.outHeight / maxHeight;
            if (DEBUG) {
                LogUtil.log("original dimensions (")
                        .add(options.outWidth)
                        .add("x")
                        .add(options.outHeight)
                        .add(") max dimensions (")
                        .add(maxWidth)
                        .add("x")
                        .add(maxHeight)
                        .add(") resampleFactors (")
                        .add(widthResampleFactor)
                        .add(",")
                        .add(heightResampleFactor)
                        .add(")")
                        .flushAsVerbose();
            }
            // The larger ratio wins and is rounded up so both sides fit. Example: 1000x600 into
            // 200x200 gives 5.0 and 3.0, so the factor is 5. A photo smaller than the maximum
            // gives 1.
            resampleFactor = (int)Math.ceil(widthResampleFactor > heightResampleFactor
                    ? widthResampleFactor
                    : heightResampleFactor);
        } catch (Exception e) {
            throw new UnableToGetContactPhotoException(
                    "Unable to get contact photo from contactUri '" + contactUri + "!");
        } finally {
            try {
                input.close();
            } catch (IOException e) {
                LogUtil.log("Unable to close inputstream for contact photo associated with "
                        + "contactUri '")
                        .add(contactUri)
                        .add("'!")
                        .flushAsError(e);
            }
        }
        return resampleFactor;
    }

    /**
     * Gets a contact photo that is small enough to use in the UI.
     *
     * @param contactUri the contact
     * @param resampleFactor the sampling value of the fetched photo.
     *          Get resampleFactor with getContactPhotoResampleFactor()
     * @return the contact photo, or null if the photo could not be decoded
     * @throws UnableToGetContactPhotoException if the contact photo could not be fetched
     */
    private Bitmap getContactPhoto(Uri contactUri, int resampleFactor)
            throws UnableToGetContactPhotoException {
        Bitmap result = null;
        if (DEBUG) {
            LogUtil.log("contactUri '")
                    .add(contactUri)
                    .add("' resampleFactor ")
                    .add(resampleFactor)
                    .flushAsVerbose();
        }
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
                mAppCtx.getContentResolver(),
                contactUri,
                true);
        if (input == null) {
            throw new UnableToGetContactPhotoException(
                    "Unable to get contact photo from contactUri '" + contactUri + "!");
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize shrinks the image by this factor on each side while decoding, e.g. 5
            // turns 1000x600 into about 200x120.
            options.inSampleSize = resampleFactor;
            result = BitmapFactory.decodeStream(input, null, options);
        } catch (Exception e) {
            throw new UnableToGetContactPhotoException(
                    "Unable to get contact photo from contactUri '" + contactUri + "!");
        } finally {
            try {
                input.close();
            } catch (IOException e) {
                LogUtil.log("Unable to close inputstream for contact photo associated with "
                            + "contactUri '")
                        .add(contactUri)
                        .add("'!")
                        .flushAsError(e);
            }
        }
        return result;
    }

    /**
     * Gets the display name from the display name cache. Falls back to looking up the raw
     * address if the formatted number was not found in the cache.
     *
     * @param address the address to look up.
     * @return The display name, or null if no entry could be found.
     */
    private String getDisplayNameFromCache(String address) {
        String displayName = null;
        ContactLookup.ContactMatch person = null;
        // The formatted key is tried first; if it is not a phone number or yields no name, the
        // finally block retries with the raw address.
        try {
            person = mContactLookup.getPerson(false, PhoneNumberFormatUtil.formatNumberToKey(
                    address));
            if (person != null) {
                displayName = person.name;
            }
        } catch (NotAPhoneNumberException notAPhoneNumberException) {
            // Fall back to matching the raw address
        } finally {
            // An empty name counts as not found here, so the raw address lookup runs again even
            // after a match with a blank name.
            if (TextUtils.isEmpty(displayName)) {
                person = mContactLookup.getPerson(false, address);
                if (person != null) {
                    displayName = person.name;
                }
            }
        }
        return displayName;
    }

    /**
     * Gets the display name of a number. Failure to find the display name will result in a display
     * name that is just the number.
     *
     * @param address a number to get an appropriate name for
     * @return the display name wrapper
     */
    public DisplayName getDisplayNameWithFallback(String address) {
        DisplayName result;
        final String displayName = getDisplayNameFromCache(address);
        // Priority order is phone book name, then IM name, then the address itself.
        if (displayName != null) {
            result = DisplayName.fromContactDisplayName(displayName, address);
        } else if (!ParticipantUtils.isValidUriOrNumber(address)) {
            result = DisplayName.fromContactDisplayName(null, address);
        } else {

            final ImContactId contactId = mImContactApi.asContactId(address);

            final String contactDisplayName = mImContactApi.getDisplayName(contactId);
            // Only a name coming from IM is flagged as an IM display name, which the decorator
            // renders in italics.
            result = contactDisplayName == null
                    ? null
                    : new DisplayName(contactDisplayName, address);
            if (contactDisplayName != null) {
                result.mIsImDisplayName = true;
            }
        }

        // Covers the IM lookup returning no name, so the result is never null.
        if (result == null) {
            result = DisplayName.fromContactDisplayName(null, address);
        }
        return result;
    }

    /**
     * This method will return the display name for phonebook entry matching the address or a
     * fallback DisplayName with the address.
     *
     * @param address a number to get an appropriate name for
     * @return the display name wrapper
     */
    public DisplayName getPhoneBookDisplayNameWithFallback(String address) {
        String displayName = getDisplayNameFromCache(address);
        return DisplayName.fromContactDisplayName(displayName, address);
    }

    /**
     * Check if a phone book entry exists for an address.
     * @param address the address to check
     * @return true if a phone book entry exists
     */
    public boolean hasPhoneBookEntry(String address) {
        String displayName = getDisplayNameFromCache(address);
        return displayName != null;
    }

    /**
     * Gets the contact photo for an address. If no contact is found for the address, or if
     * the contact does not have a photo, null will be returned.
     *
     * @param address the address of the contact
     * @param maxWidth the maximum width you wish to scale down from
     * @param maxHeight the maximum height you wish to scale down from
     * @return the contact photo or null if no contact photo could be found
     * @throws UnableToGetContactPhotoException if the contact photo could not be fetched
     */
    public Bitmap getContactPhoto(String address, int maxWidth, int maxHeight)
            throws UnableToGetContactPhotoException {

        ContactLookup.ContactMatch contactMatch = mContactLookup.getPerson(false, address);
        Uri contactUri = null;
        // A contact id of -1 means no usable contact, so no photo is attempted.
        if (contactMatch != null
                && contactMatch.contactId != -1L) {
            contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                    contactMatch.contactId + "");
        }
        Bitmap result = null;
        if (contactUri != null) {
            int resampleFactor = 0;
            try {
                resampleFactor = getContactPhotoResampleFactor(contactUri, maxWidth, maxHeight);
            } catch (UnableToGetContactPhotoException e) {
                // resampleFactor stays 0, handled below.
            }
            // A factor of 0 marks a failed bounds read; the photo is then reported as absent
            // instead of throwing.
            if (resampleFactor <= 0) {
                // unable to get contact photo for contactUri
                return null;
            }
            result = getContactPhoto(contactUri, resampleFactor);
        }
        return result;
    }

   /**
     * A synchronized way of setting blocked numbers.
     *
     * @param blockedNumbers the list of numbers to block
     */
    public synchronized void setBlockedNumbers(Set blockedNumbers) {
        // Clear and add happen under the lock, so isBlocked never sees a partly replaced set.
        mBlockedNumbers.clear();
        mBlockedNumbers.addAll(blockedNumbers);
    }

    /**
     * A synchronized way of checking if a message
     * should be blocked or not.
     *
     * @param address The address of the message
     * @return <code>true</code> if the message should be blocked
     */
    public synchronized boolean isBlocked(String address) {
        // Null or empty addresses are never blocked.
        if (TextUtils.isEmpty(address)) {
            return false;
        }
        // The match is exact on the string, so the address must be in the same form as the stored
        // numbers.
        return mBlockedNumbers.contains(address);
    }
}
