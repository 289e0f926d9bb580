package com.velnenor.conversations.proxy;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsMessage;

import java.util.Set;

/**
 * The calls on the platform's SMS/MMS provider helpers that the app makes.
 */
public interface ITelephonyProviderProxy {

    long getOrCreateThreadId(Context context, String recipient);

    long getOrCreateThreadId(Context context, Set<String> recipients);

    /**
     * The parts of the received message carried by the intent.
     */
    SmsMessage[] getMessagesFromIntent(Intent intent);

    /**
     * Mirrors Telephony.Sms.moveMessageToFolder with its folder and error values.
     */
    boolean moveMessageToFolder(Context context, Uri uri, int folder, int error);
}
