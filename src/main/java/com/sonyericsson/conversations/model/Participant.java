package com.sonyericsson.conversations.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.sonyericsson.conversations.util.ContactLookup;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.util.AddressUtil;

import java.io.Serializable;
import java.util.List;

/**
 * Class to store all information about participants; name, phone, avatar and id. Class can
 * generate Address strings for different purposes.
 */
public class Participant implements Serializable {

    private static final long serialVersionUID = -2375942021847797347L;

    /** Phone number uri scheme prefix. */
    public static final String PHONENUMBER_PREFIX = "tel:";

    /** Integer representing a mobile phone number type. **/
    public static final int TYPE_PHONENUMBER = 1;

    /** Integer representing a email address type. **/
    public static final int TYPE_EMAIL = 2;

    /** Integer representing possible future types. **/
    public static final int TYPE_OTHER = 3;

    /**
     * Max size in pixels for contact photos.
     */
    public static final int REQUIRED_SIZE = 320;

    static final String MESSAGE_DETAILS_ADDRESS_SEPARATOR = ", ";

    static final String LEFT_TO_RIGHT_MARK = "\u200E";

    static final String NAME_ADDRESS_SEPARATOR = " ";

    static final String ADDRESSES_STRING_SEPARATOR = ";";

    /** The address as given when the Participant was created. */
    protected final String mAddress;

    private final int mType;
    private boolean mIsInputNumber = false;

    private final boolean mIsMe;
    private String mLookedUpAddress;

    /**
     * Participant object that represent logged in user.
     */
    public static final Participant MYSELF_PARTICIPANT = new Participant();

    /**
     * Only for MYSELF_PARTICIPANT: its address is empty and lookups go to the default profile.
     */
    private Participant() {
        mIsMe = true;
        mAddress = "";
        mType = TYPE_OTHER;
    }

    /**
     * Default constructor for Participant.
     *
     * @param basicInfo the Address of the participant
     */
    public Participant(String basicInfo) {
        mIsMe = false;
        if (AddressUtil.isEmailAddress(basicInfo)) {
            mType = TYPE_EMAIL;
        } else {
            mType = AddressUtil.isValidPhoneNumber(basicInfo) ? TYPE_PHONENUMBER : TYPE_OTHER;
        }

        // Phone numbers are stored without separators so that formatted and plain forms become one
        // address.
        mAddress = mType == TYPE_PHONENUMBER ? PhoneNumberUtils.stripSeparators(basicInfo)
                : basicInfo;
    }

    /**
     * Get the address of this Participant as last looked up in the contact database.
     *
     * @return the looked up address, or null if not looked up or not found
     */
    public String getLookedUpAddress() {
        return mLookedUpAddress;
    }

    /**
     * Get the address of this Participant.
     * The address of a Participant can either be a phone number or an e-mail address.
     *
     * @return the address
     */
    public String getAddress() {
        // The lookup is cached only when it yields a non-null value; a null result is retried on
        // every call.
        if (mLookedUpAddress == null) {
            ContactLookup.ContactMatch match = getPerson();
            if (match != null) {
                String lookedUpAddress = match.address;
                // With mIsInputNumber set, the address as given is kept even if the contact stores
                // another form.
                if (lookedUpAddress == null || mIsInputNumber) {
                    mLookedUpAddress = mAddress;
                } else {
                    mLookedUpAddress = lookedUpAddress;
                }
            } else { // match == null
                mLookedUpAddress = null;
            }
        }

        // A global form such as "+46..." or "0046..." given on creation wins over a looked-up
        // local form.
        if (mLookedUpAddress == null
                || isGlobalPhoneNumber(mAddress) && !isGlobalPhoneNumber(mLookedUpAddress)) {
            return mAddress;
        } else {
            return mLookedUpAddress;
        }
    }

    /**
     * Returns true if input parameter is a global phone number, false otherwise.
     * @param phoneNumber String containing phone number.
     * @return False if input string is empty or null, false otherwise.
     */
    private static boolean isGlobalPhoneNumber(String phoneNumber) {
        // Treats a leading "+" or "00" as an international prefix.
        return !TextUtils.isEmpty(phoneNumber)
                && (phoneNumber.startsWith("+") || phoneNumber.startsWith("00"));
    }

    /**
     * Get a url for this Participants address in the format "mailto:email@example.com" or
     * "tel:123456789".
     *
     * @return the address as an URL
     */
    public String getAddressUrl() {
        StringBuilder url = new StringBuilder();
        if (mType == TYPE_EMAIL) {
            url.append("mailto:");
        } else {
            url.append(PHONENUMBER_PREFIX);
        }
        url.append(getAddress());
        return url.toString();
    }

    /**
     * Get contact id (the Contact.ContactColumns.CONTACT_ID column) for the person that this
     * Participant represents.
     *
     * @return the contact id, or -1 if not found
     */
    public long getContactId() {
        ContactLookup.ContactMatch match = getPerson();
        if (match != null) {
            return match.contactId;
        }
        return -1;
    }

    /**
     * Get the ContactMatch object that represents the person that this Participant represents.
     *
     * @return A ContactMatch object or null if not found or not looked for yet.
     */
    private ContactLookup.ContactMatch getPerson() {
        if (mIsMe) {
            return ContactLookup.getInstance().getDefaultProfile();
        }
        return ContactLookup.getInstance().getPerson(mType == TYPE_EMAIL, mAddress);
    }

    /**
     * Get the name of the person that this Participant represents.
     *
     * @return the persons name, or null if the Participant couldn't be matched to a person.
     */
    public String getPersonName() {
        ContactLookup.ContactMatch match = getPerson();
        if (match != null) {
            return match.name;
        }
        return null;
    }

    /**
     * Get the avatar for this Participant.
     *
     * @param context The context object.
     * @return An avatar Bitmap or null if no avatar exists for this Participant.
     */
    public Bitmap getPersonPhoto(Context context) {
        ContactLookup.ContactMatch match = getPerson();
        // A match with no photo id skips the cache lookup; with no match at all the contact id
        // decides.
        if (match != null && match.photoId == null) {
            // No photo uri for this person.
            return null;
        }

        final long contactId = getContactId();
        Bitmap personPhoto = null;
        if (contactId != -1) {
            Uri contactUri = Uri
                    .withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId));
            if (contactUri != null) {
                personPhoto = ModelCache.getInstance().getPersonPhoto(context, contactUri);
            }
        }
        return personPhoto;
    }

    /**
     * Get the Participant type represented by an integer.
     *
     * @return An int representing type, refer to one of the <code> TYPE_<type> </code> constants.
     *
     * @see #TYPE_PHONENUMBER for phone number type.
     * @see #TYPE_EMAIL for Email type.
     * @see #TYPE_OTHER for unknown types that may be future enhancements.
     */
    public int getType() {
        return mType;
    }

    /**
     * Check if this Participant represents the user.
     *
     * @return true if this Participant is the user
     */
    public boolean isMe() {
        ContactLookup.ContactMatch match = getPerson();
        if (match != null) {
            return match.isMe;
        }
        return mIsMe;
    }

    /**
     * @param isInputNumber true to keep the given address instead of the looked up one
     */
    public void setIsInputNumber(boolean isInputNumber) {
        mIsInputNumber = isInputNumber;
    }

    @Override
    public String toString() {
        final String name = getPersonName();
        if (name != null) {
            return name;
        } else {
            return getAddress();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o instanceof Participant) {
            Participant other = (Participant) o;
            final String address = getAddress();
            // Different types never compare equal, even when the strings are the same.
            if (mType != other.mType) {
                return false;
            }

            if (mType == TYPE_PHONENUMBER) {
                // Phone numbers are compared loosely, so a local and an international form of one
                // number can be equal.
                return PhoneNumberUtils.compare(address, other.getAddress());
            }

            return address != null && address.equals(other.getAddress());
        } else {
            return false;
        }
    }

    // Phone numbers hash by their caller ID minimum match so that equal numbers hash alike.
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + mType;
        String key;
        if (mType == TYPE_PHONENUMBER) {
            // Equal numbers must hash alike for HashSet use; the minimum match keeps loosely equal
            // numbers in the same bucket.
            key = PhoneNumberUtils.toCallerIDMinMatch(getAddress());
            if (key == null) {
                key = getAddress();
            }
        } else {
            key = getAddress();
        }
        // getAddress falls back to the given address when no contact is matched, so the key is
        // set here.
        hash = 31 * hash + key.hashCode();
        return hash;
    }

    /**
     * Returns a formatted address string for message details view.
     *
     * @param participant The participant to retrieve formatted string.
     *
     * @return Formatted address string.
     */
    public static String createAddressStringForMessageDetails(Participant participant) {
        StringBuilder addressString = new StringBuilder();
        if(participant == null){
            if (LogUtil.DEBUG_LOG) {
                LogUtil.w("Participant is null");
            }
            return addressString.toString();
        }

        String address = participant.getAddress();
        if(address == null){
            LogUtil.w("Participant address is null");
            return addressString.toString();
        }

        String personName = participant.getPersonName();
        if (!TextUtils.isEmpty(personName)
                && !personName.equals(address)) {
            addressString.append(personName);
            if (!TextUtils.isEmpty(address)) {
                addressString.append(Participant.NAME_ADDRESS_SEPARATOR);
            }
        }
        if (!TextUtils.isEmpty(address)) {
            // The left-to-right mark keeps number and email order intact next to right-to-left
            // names.
            addressString.append(Participant.LEFT_TO_RIGHT_MARK);
            addressString.append(address);
        }
        return addressString.toString();
    }

    /**
     * Returns a formatted address string for message details view.
     *
     * @param participants list of Participants.
     *
     * @return Formatted address string.
     */
    public static String createAddressStringForMessageDetails(List<Participant> participants) {
        StringBuilder addressString = new StringBuilder();
        if(participants == null || participants.isEmpty()){
            if (LogUtil.DEBUG_LOG) {
                LogUtil.d("Participants list is empty");
            }
            return addressString.toString();
        }
        int nbrOfParticipants = participants.size();
        for (int i = 0; i < nbrOfParticipants; i++) {
            String address =
                    Participant.createAddressStringForMessageDetails(participants.get(i));
            if (!TextUtils.isEmpty(address)) {
                addressString.append(address);
            }
            // The separator is added even after an empty entry, so positions stay aligned.
            if (nbrOfParticipants - 1 != i) {
                addressString.append(
                        Participant.MESSAGE_DETAILS_ADDRESS_SEPARATOR);
            }
        }
        return addressString.toString();
    }

    /**
     * Returns a formatted address string for message details view.
     *
     * @param rawAddress A raw address string.
     *
     * @return Formatted address string.
     */
    public static String createAddressStringForMessageDetails(String rawAddress) {
        StringBuilder addressString = new StringBuilder();
        if(TextUtils.isEmpty(rawAddress)){
            if (LogUtil.DEBUG_LOG) {
                LogUtil.d("Addresses is empty");
            }
            return addressString.toString();
        }
        // Raw addresses are separated by ";"; each part becomes a new Participant.
        String[] addresses = rawAddress.split(Participant.ADDRESSES_STRING_SEPARATOR);
        int nbrOfParticipants = addresses.length;
        for (int i = 0; i < nbrOfParticipants; i++) {
            Participant participant = new Participant(addresses[i]);
            String address =
                    Participant.createAddressStringForMessageDetails(participant);
            if (!TextUtils.isEmpty(address)) {
                addressString.append(address);
            }
            if (nbrOfParticipants - 1 != i) {
                addressString.append(
                        Participant.MESSAGE_DETAILS_ADDRESS_SEPARATOR);
            }
        }
        return addressString.toString();
    }

}
