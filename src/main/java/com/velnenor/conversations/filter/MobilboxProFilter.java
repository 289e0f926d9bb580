package com.velnenor.conversations.filter;

import android.content.Context;
import android.telephony.SmsMessage;

import com.velnenor.conversations.debug.LogUtil;

/**
 * Takes the control messages of the network mailbox (Mobilbox Pro visual voicemail). They follow
 * the OMTP visual voicemail format, a text starting with "//VVM", and are meant for the voicemail
 * client, not for the user, so they are kept out of the inbox.
 */
public final class MobilboxProFilter implements ISmsFilter {

    private static final String VVM_PREFIX = "//VVM";

    @Override
    public boolean doFilter(Context context, SmsMessage[] msgs) {
        // With nothing to check, the message is left to normal handling.
        if (msgs == null || msgs.length == 0 || msgs[0] == null) {
            return false;
        }
        // Only the first part is checked, because the prefix starts the message and so sits in its
        // first part.
        String body = msgs[0].getMessageBody();
        if (body != null && body.startsWith(VVM_PREFIX)) {
            LogUtil.i("Mailbox control message taken from " + msgs[0].getOriginatingAddress());
            return true;
        }
        return false;
    }
}
