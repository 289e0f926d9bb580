/*
 * Gives the app one shared instance holding two fixed proxies: one forwards thread, intent and
 * folder calls to the static Telephony provider helpers, and the other forwards phone-type and
 * voice-capability queries to the TelephonyManager system service. Callers reach the instance
 * through the holder class and take whichever proxy they need. Both proxies are created with the
 * instance and never replaced.
 */
package com.velnenor.conversations.proxy;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.sonyericsson.conversations.ConversationsApp;

import java.util.Set;

/**
 * Hands out the proxies through which the app reaches the platform's telephony calls.
 */
public final class ProxyManager {

    /**
     * Holder idiom: the single instance is created on first use.
     */
    public static final class ProxyServiceHolder {
        /**
         * The JVM initialises the holder class only when INSTANCE is first read, and does so once
         * under its class-initialisation lock, so creation is lazy and needs no synchronization.
         */
        public static final ProxyManager INSTANCE = new ProxyManager();
    }

    private final ITelephonyProviderProxy mTelephonyProviderProxy = new ITelephonyProviderProxy() {
        @Override
        public long getOrCreateThreadId(Context context, String recipient) {
            return Telephony.Threads.getOrCreateThreadId(context, recipient);
        }

        @Override
        public long getOrCreateThreadId(Context context, Set<String> recipients) {
            return Telephony.Threads.getOrCreateThreadId(context, recipients);
        }

        @Override
        public SmsMessage[] getMessagesFromIntent(Intent intent) {
            return Telephony.Sms.Intents.getMessagesFromIntent(intent);
        }

        @Override
        public boolean moveMessageToFolder(Context context, Uri uri, int folder, int error) {
            return Telephony.Sms.moveMessageToFolder(context, uri, folder, error);
        }
    };

    private final ITelephonyManagerProxy mTelephonyManagerProxy = new ITelephonyManagerProxy() {
        @Override
        public int getPhoneType() {
            return getTelephonyManager().getPhoneType();
        }

        @Override
        public boolean isVoiceCapable() {
            return getTelephonyManager().isVoiceCapable();
        }

        // Looked up from the application context on every call instead of being cached in a field.
        private TelephonyManager getTelephonyManager() {
            return (TelephonyManager) ConversationsApp.getAppContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
        }
    };

    /**
     * Private so that the holder's INSTANCE is the only instance.
     */
    private ProxyManager() {
    }

    public ITelephonyProviderProxy getTelephonyProviderProxy() {
        return mTelephonyProviderProxy;
    }

    public ITelephonyManagerProxy getTelephonyManagerProxy() {
        return mTelephonyManagerProxy;
    }
}
