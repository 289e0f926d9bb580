package com.sonyericsson.conversations.model;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.android.mms.MmsConfig;
import com.sonyericsson.provider.TelephonyExtra;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Represents a conversation. It may be a valid conversation containing a thread_id and
 * participants. Or it can be an empty conversation, which will be populated and used to create a
 * real conversation.
 */
public class Conversation {

    private static final String TAG = "Conversation";

    public static final int THREAD_ID_NONE = -1;

    private List<Participant> mParticipants;
    private long mThreadId;
    private String mCityId;

    /**
     * The city id always starts as an empty string, never null.
     */
    private Conversation(long threadId, List<Participant> participants) {
        mThreadId = threadId;
        mParticipants = participants;
        mCityId = "";
    }

    /**
     * Creates an empty Conversation and adds it directly to the MMS database, thus getting a valid
     * thread_id.
     *
     * @param context current Application context
     * @return the new empty conversation
     */
    public static Conversation createEmpty(Context context) {
        // Returns null if the insert gives no Uri or the returned Uri is not a thread Uri.
        Uri uri = context.getContentResolver().insert(
                TelephonyExtra.SemcThreads.CONTENT_URI, new ContentValues());
        return uri == null ? null : fromUri(context, uri);
    }

    /**
     * Creates/resolves a Conversation from a list of Participants.
     *
     * @param context current Application context
     * @return the new/existing conversation
     */
    public static Conversation fromParticipants(Context context, List<Participant> participants)
    {
        Conversation conversation;
        // No participants means a new empty thread is inserted instead of looked up.
        if (participants == null || participants.size() == 0) {
            conversation = createEmpty(context);
        } else {
            // A set collapses duplicate addresses before the thread lookup, while the conversation
            // keeps the full list, duplicates included.
            HashSet<String> recipients = new HashSet<String>(participants.size());
            for (Participant p : participants) {
                recipients.add(p.getAddress());
            }
            // Returns the existing thread for this exact recipient set or creates one.
            long threadId = Telephony.Threads.getOrCreateThreadId(context, recipients);
            conversation = new Conversation(threadId, participants);
        }

        return conversation;
    }

    /**
     * Creates a conversation with participants.
     *
     * @param threadId The thread id
     * @param participants The list of participants
     * @return A Conversation object
     */
    public static Conversation fromParticipants(long threadId, List<Participant> participants) {
        // No database access; the caller vouches that the thread id and participants belong
        // together.
        return new Conversation(threadId, participants);
    }

    /**
     * Extracts a phone number or email address from a URI, which is mostly an attached entry in a
     * conversation.
     *
     * @param uri The URI to get an address from
     * @param context The current application context
     * @return The address, phone number or email
     */
    public static String extractUriAdress(Uri uri, Context context) {
        String addressFromUri = null;
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // A column missing from the row gives index -1, and a null MIME type throws
                    // NullPointerException.
                    String mimeType = cursor.getString(cursor
                            .getColumnIndex(ContactsContract.Data.MIMETYPE));
                    if (mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                        addressFromUri = cursor.getString(cursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
                    } else if (mimeType.equals(ContactsContract.CommonDataKinds.Phone
                            .CONTENT_ITEM_TYPE)) {
                        // Rows of any other MIME type yield null, which the caller drops.
                        addressFromUri = cursor.getString(cursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return addressFromUri;
    }

    /**
     * Extracts an email address or sms number from source string
     *
     * @param addressText The text to extract an address from
     * @return The address, or null if the text is not a valid address
     */
    private static String extractFreetextAddress(CharSequence addressText) {
        String extractedAddress = null;

        if (!TextUtils.isEmpty(addressText)) {
            String addressTextString = addressText.toString();
            // Letters rule out the SMS path, so an email is accepted only while MMS is enabled.
            if (Conversation.checkSmsAddress(addressTextString) ||
                    (MmsConfig.getMmsEnabled() && Telephony.Mms.isEmailAddress(addressTextString))) {
                extractedAddress = addressTextString;
            }
        }

        return extractedAddress;
    }

    /**
     * Method for extracting a number of addresses (email or phone) contained in a list of input
     * patterns, which may be one of the following formats: 1. URI to a Contact data row (email or
     * phone). 2. An email address directly in a string 3. A phone number directly in a string. 4.
     * A list of uris/email addresses/phone numbers (mixed) can be sent as a single parameter.
     *
     * @param data List of contact data URIs and free text addresses
     * @param context Current application context
     * @return A list with all valid email addresses or phone numbers.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<String> extractAddressFromContactPickerIntent(ArrayList data,
                                                                          Context context) {
        ArrayList<String> addresses = new ArrayList<String>();

        if (data != null) {
            // Null entries and objects that are neither Uri nor CharSequence are skipped silently.
            for (Object object : data) {
                String address = null;

                if (object != null) {
                    // A contact picker data row
                    if (object instanceof Uri) {
                        Uri uri = (Uri) object;
                        address = extractUriAdress(uri, context);
                    } else if (object instanceof CharSequence) {
                        address = extractFreetextAddress((CharSequence) object);
                    }
                    if (address != null) {
                        addresses.add(address);
                    }
                }
            }
        }
        return addresses;
    }

    /**
     * Call {@link android.telephony.PhoneNumberUtils#isWellFormedSmsAddress(String)} on
     * <em>address</em>, but also make sure it doesn't contain letters.
     *
     * @param address The number to check
     * @return true if the address is valid, false otherwise
     */
    static boolean checkSmsAddress(String address) {
        boolean sms = false;

        if (address != null) {
            // Rejects any address containing an ASCII letter, e.g. "12AB34", even if the SMS check
            // alone would accept it.
            sms = !Pattern.matches(".*[a-zA-Z]+.*", address)
                   && PhoneNumberUtils.isWellFormedSmsAddress(address);
        }

        return sms;
    }

    /**
     * Creates a Conversation from an existing thread_id.
     *
     * @param context current Application context
     * @return the new conversation
     */
    public static Conversation fromThreadId(Context context, long threadId) {
        Conversation conversation = null;

        // The thread id is a long, so building the selection by concatenation cannot inject text.
        Cursor cursor = context.getContentResolver().query(
                TelephonyExtra.SemcThreads.CONTENT_URI,
                new String[] { Telephony.Threads.RECIPIENT_IDS }, "_id=" + threadId,
                null,
                null);
        // A null cursor makes this return null, while a missing row still gives a conversation
        // without participants.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String recipientIdsSpaceSaparated = cursor.getString(0);
                    conversation = fromThreadId(context, threadId, recipientIdsSpaceSaparated);
                } else {
                    // No recipients, just return thread_id.
                    conversation = fromThreadId(context, threadId, null);
                }
            } finally {
                cursor.close();
            }
        }

        return conversation;
    }

    /**
     * Creates a Conversation from an existing thread_id and space separated recipient ids.
     *
     * @param context current Application context
     * @return the new conversation
     */
    public static Conversation fromThreadId(Context context, long threadId,
                                            String recipientIdsSpaceSaparated) {
        List<Participant> participants = getParticipants(context, recipientIdsSpaceSaparated);

        return new Conversation(threadId, participants);
    }

    /**
     * Creates a Conversation from an existing thread Uri in the MMS/SMS databases.
     *
     * @param context current Application context
     * @return the new conversation, or null if the Uri is not a thread Uri
     */
    public static Conversation fromUri(Context context, Uri uri) {
        Conversation converstaion;
        // A plain prefix test; any Uri starting with the threads Uri is parsed for a trailing id.
        if (uri.toString().startsWith(Telephony.Threads.CONTENT_URI.toString())) {
            // Throws NumberFormatException if the last path segment is not numeric.
            long threadId = ContentUris.parseId(uri);
            converstaion = fromThreadId(context, threadId);
        } else {
            converstaion = null;
        }

        return converstaion;
    }

    private static List<Participant> getParticipants(Context context,
                                                     String recipientIdSpaceSaparated) {
        List<Participant> participants = new ArrayList<Participant>();

        if (!TextUtils.isEmpty(recipientIdSpaceSaparated)) {
            // Ids are space separated, e.g. "3 7 12" gives the selection "_id IN (3,7,12)"; a
            // single id uses the per-address Uri instead.
            String[] recipientIds = recipientIdSpaceSaparated.split(" ");

            String bigger = null;
            Uri uri;
            if (recipientIds.length > 1) {
                // must do a slow query to get the address
                StringBuilder idSetBuilder = new StringBuilder();
                for (String id : recipientIds) {
                    idSetBuilder.append(id + ",");
                }

                // get rid of the final comma
                idSetBuilder.deleteCharAt(idSetBuilder.length() - 1);

                bigger = "_id IN (" + idSetBuilder + ")";
                uri = Uri.parse("content://mms-sms/canonical-addresses/");
            } else {
                uri = Uri.parse("content://mms-sms/canonical-address/" + recipientIds[0]);
            }

            // Get the participants
            Cursor cursor = context.getContentResolver().query(uri, null, bigger, null, null);
            if (cursor != null) {
                try {
                    // If the column is absent the index is -1 and getString fails.
                    int columnIndex = cursor.getColumnIndex(Telephony.CanonicalAddressesColumns.ADDRESS);

                    while (cursor.moveToNext()) {
                        String address = cursor.getString(columnIndex);
                        if (address != null) {
                            participants.add(new Participant(address));
                        } else {
                            // if found null canonical address, print warning
                            Log.w(TAG, "null canonical-address, id = "
                                    + cursor.getColumnIndex("_id"));
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        return participants;
    }

    /**
     * Gets the thread_id for this conversation.
     *
     * @return the thread_id
     */
    public long getThreadId() {
        return mThreadId;
    }

    /**
     * Gets the participants in this conversation.
     *
     * @return a list of participants
     */
    public List<Participant> getParticipants() {
        return mParticipants;
    }

    /**
     * Check whether a conversation contains an email participant.
     *
     * @return true if an email participant is present
     */
    public boolean hasEmailParticipants() {
        for (Participant participant : mParticipants) {
            // Type 2 is treated as email here and, with type 1, as a valid recipient below.
            if (participant.getType() == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether any participant is a phone number or an email address. A conversation
     * without participants is considered valid.
     *
     * @return true if a phone or email participant is present, or there are no participants
     */
    public boolean hasValidRecipients() {
        boolean hasValidRecipients = true;
        // An empty participant list counts as valid; otherwise at least one participant must be of
        // type 1 or 2.
        if (mParticipants.size() != 0) {
            boolean isEmail = false;

            for (Participant participant : mParticipants) {
                // check if the participant is of type phone or email
                if (participant.getType() == 1 ||
                    participant.getType() == 2) {
                    isEmail = true;
                    break;
                }
            }

            if (!isEmail) {
                hasValidRecipients = false;
            }
        }
        return hasValidRecipients;
    }

    /**
     * Fetches UNIDENTIFIED participants address string.
     *
     * @param threadUri The URI to get an address from
     * @return The address string
     */
    public static String getRecipients(Uri threadUri) {
        String spec = threadUri.getSchemeSpecificPart();
        // Drops any query part, e.g. "sms:123?body=x" scheme-specific part gives "123".
        int pos = spec.indexOf('?');
        return (pos == -1) ? spec : spec.substring(0, pos);
    }

    public String getCityId() {
        return mCityId;
    }

    public void setCityId(String cityId) {
        mCityId = cityId;
    }

}
