package com.velnenor.conversations.filter;

import android.content.Context;
import android.telephony.SmsMessage;

/**
 * A filter that received SMS pass before they are stored.
 */
public interface ISmsFilter {

    /**
     * @param context the context
     * @param msgs the parts of one received message
     * @return true if the filter took the message, which is then neither stored nor notified
     */
    boolean doFilter(Context context, SmsMessage[] msgs);
}
