/*
 * Reads one MMS message's address rows from the telephony provider, sorts them into TO, CC and BCC
 * lists and a single sender, and decides whether more than one party is involved. All the work
 * happens in the constructor, which fills the public lists before it computes
 * mHasMultipleRecipiants from them. Duplicates are merged through Participant equality, so a
 * number that appears in both TO and CC counts once. getMyNumber supplies the device's own line
 * number so that the user can be counted.
 */
package com.sonyericsson.conversations.model;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Class that holds information about MMS participants.
 */
public final class MmsParticipantsInfo {

    /** List of participants in TO field. */
    public ArrayList<Participant> mToList;

    /** List of participants in CC. field. */
    public ArrayList<Participant> mCcList;

    /** List of participants in BCC. field. */
    public ArrayList<Participant> mBccList;

    /** Sender of message. */
    public Participant mFrom;

    /** True if message has more than one recipient, counting the user. */
    public final boolean mHasMultipleRecipiants;

    /**
     * Default constructor.
     * @param context Application context.
     * @param uri Uri of MMS message.
     */
    public MmsParticipantsInfo(final Context context, final Uri uri) {

        // The lists are created before the query, so they stay empty rather than null when the
        // cursor is null or has no rows.
        mToList = new ArrayList<Participant>();
        mCcList = new ArrayList<Participant>();
        mBccList = new ArrayList<Participant>();

        long id  = ContentUris.parseId(uri);
        // Builds the message's address table uri by appending the numeric id taken from the given
        // uri, then an addr segment, to the MMS content uri.
        Uri messageUri = Telephony.Mms.CONTENT_URI.buildUpon().appendEncodedPath(String.valueOf(id)).
                appendPath("addr").build();
        // Column order matters: index 0 is read below as the address and index 1 as the type.
        final String[] projection = new String[] {
                Telephony.Mms.Addr.ADDRESS,
                Telephony.Mms.Addr.TYPE
        };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(messageUri,
                    projection,
                    null,
                    null,
                    null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String number = cursor.getString(0);
                    int type = cursor.getInt(1);
                    // Address types as defined by the MMS PDU headers.
                    switch (type) {
                        case 130: // CC
                            mCcList.add(new Participant(number));
                            break;
                        case 129: // BCC
                            mBccList.add(new Participant(number));
                            break;
                        case 137: // FROM
                            // Only one sender is kept, and a later FROM row overwrites an earlier
                            // one.
                            mFrom = new Participant(number);
                            break;
                        case 151: // TO
                            mToList.add(new Participant(number));
                            break;
                        default:
                            break;
                    }
                }
            }
            // Worked case: TO holds A and B, FROM is A and the own number is C. The set becomes
            // {B}, C is added and the count of 2 gives true. If TO holds only the user and FROM is
            // A, the set is {user}, nothing is added and the count of 1 gives false.
            HashSet<Participant> allParticipants = new HashSet<Participant>();
            allParticipants.addAll(mToList);
            allParticipants.addAll(mCcList);
            allParticipants.addAll(mBccList);
            // The sender is dropped so it is not counted as a recipient. With no FROM row, mFrom
            // is null and is simply not found.
            if (allParticipants.contains(mFrom)) {
                allParticipants.remove(mFrom);
            }
            String myNumber = getMyNumber(context);

            int participants = allParticipants.size();
            // A null or empty own number leaves the count unchanged.
            if (!TextUtils.isEmpty(myNumber)) {
                Participant me = new Participant(myNumber);
                if (!allParticipants.contains(me)) {
                    participants++;
                }
            }
            mHasMultipleRecipiants = participants > 1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @SuppressLint("MissingPermission")
    public static String getMyNumber(Context context) {
        TelephonyManager tmgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return tmgr.getLine1Number();
    }
}
