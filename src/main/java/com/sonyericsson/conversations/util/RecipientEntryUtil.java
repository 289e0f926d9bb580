package com.sonyericsson.conversations.util;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.DisplayNameSources;
import android.telephony.PhoneNumberUtils;

import com.android.ex.chips.RecipientEntry;
import com.sonyericsson.conversations.ApiHolder;
import com.velnenor.jms.contact.ImContactApi;

/**
 * RecipientEntryUtil.
 * Helper class for RecipientEntry
 *
 */
public final class RecipientEntryUtil {

    /**
     * Creates a RecipientEntry for the provided cursor
     *
     * @param cursor the cursor
     * @param topLevel if top level (main entry in the contact card) or secondary level (additional numbers under the main entry)
     * @return a RecipientEntry
     */
    public static RecipientEntry createRecipientEntryForCursor(Cursor cursor, boolean topLevel) {
        // Each column is looked up by name, so the cursor's projection may list them in any order,
        // but it must include every one of these columns.
        final long dataId = cursor.getLong(cursor.getColumnIndex(Phone._ID));
        final long contactId = cursor.getLong(cursor.getColumnIndex(Phone.CONTACT_ID));
        final String lookupKey = cursor.getString(cursor.getColumnIndex(Phone.LOOKUP_KEY));
        final String displayName = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
        // The number is normalized before it is stored, so the entry and the IM contact check
        // below both see the same normalized form.
        final String phoneNumber = PhoneNumberUtils.normalizeNumber(
                cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
        final String phoneUri = cursor.getString(cursor.getColumnIndex(Phone.PHOTO_THUMBNAIL_URI));
        final int phoneType = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
        final String phoneLabel = cursor.getString(cursor.getColumnIndex(Phone.LABEL));
        return createRecipientEntry(displayName, phoneNumber, phoneType, phoneLabel, contactId, lookupKey,
                dataId, phoneUri, topLevel);
    }

    private static RecipientEntry createRecipientEntry(final String displayName, final String phoneNumber,
            final int phoneType, final String phoneLabel, long contactId, final String lookupKey, long dataId, final String photoUri, boolean topLevel) {
        final RecipientEntry recipientEntry;
        // Both branches pass identical arguments; only the entry level differs, which decides
        // whether it shows as the main row or as an extra number under it.
        if (topLevel) {
            recipientEntry = RecipientEntry.constructTopLevelEntry(
                    displayName,
                    DisplayNameSources.STRUCTURED_NAME, phoneNumber, phoneType,
                    phoneLabel, contactId,
                    dataId, photoUri, lookupKey, isImContact(phoneNumber));
        } else {
            recipientEntry = RecipientEntry.constructSecondLevelEntry(
                    displayName,
                    DisplayNameSources.STRUCTURED_NAME, phoneNumber, phoneType,
                    phoneLabel, contactId,
                    dataId, photoUri, lookupKey, isImContact(phoneNumber));
        }
        return recipientEntry;
    }

    /**
     * Checks if a contact is registered on IP Messaging with the given address as uri
     *
     * @param lookupKey the number or uri of the contact
     * @return true if the contact is found in the im db
     */
    public static boolean isImContact(String lookupKey) {
        // Without an IM contact API, or with a value that is neither a valid URI nor a number, the
        // result is false and the IM API is never asked.
        final ImContactApi imContactApi = ApiHolder.getApis().getImContactApi();
        if (imContactApi != null) {
            if (ParticipantUtils.isValidUriOrNumber(lookupKey)) {
                return imContactApi.isContact(imContactApi.asContactId(lookupKey));
            }
        }
        return false;
    }

    /**
     * Check if recipient is a destination contact
     * @param recipientEntry Recipient
     * @return true if the recipient is a destination contact
     */
    public static boolean isSendToDestinationContact(RecipientEntry recipientEntry){
        // A contact id of -1001 marks a destination contact rather than a real contacts-provider
        // id.
        if (recipientEntry.mContactId == -1001L) {
            return true;
        }
        return false;
    }

}
