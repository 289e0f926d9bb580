package com.sonyericsson.conversations.test;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.sonyericsson.conversations.model.Conversation;
import com.sonyericsson.conversations.model.Participant;

import java.util.ArrayList;
import java.util.List;

/**
 * Monkey utils class, used to manipulate test behavior
 *
 */
public class MonkeyUtils {
    /*
     * Set to true to enable test behavior
     */
    private static final boolean mEnabled = false;

    /**
     * Returns whether test behavior is enabled or not
     *
     * @return Returns whether or not test behavior is enabled
     */
    public static boolean isEnabled() {
        // Constant false, so callers that branch on this skip test behaviour in every build of
        // this class.
        return mEnabled;
    }

    /**
     * Get a conversation for ourselves
     *
     * @param context
     *            context
     * @return Conversation conversation for ourselves
     */
    public static Conversation getMyConversation(Context context) {
        // Stays null when the own number is unavailable, so callers must handle a null
        // conversation.
        Conversation ret = null;
        String myMsisdn = getMyNumber(context);
        if (myMsisdn != null) {
            List<Participant> participants = new ArrayList<Participant>();
            participants.add(new Participant(myMsisdn));
            ret = Conversation.fromParticipants(context, participants);
        }
        return ret;
    }

    /**
     * Get own number from telephony manager
     *
     * @param context
     *            the context
     * @return String msisdn
     */
    public static String getMyNumber(Context context) {
        String msisdn = null;
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // May be null or empty when no number is stored on the SIM; only a null result is
            // filtered out by getMyConversation.
            msisdn = tm.getLine1Number();
        }
        return msisdn;
    }
}
