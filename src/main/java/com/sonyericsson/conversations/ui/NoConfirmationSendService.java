/*
 * Handles the telephony respond-via-message intent by sending an SMS without any UI. Each request
 * is checked in turn for its action, extras, data Uri, recipients and text, and the service stops
 * itself at the first missing piece. Recipients come from Conversation.getRecipients and are split
 * on ';'. The subscription comes from the intent, or the default SMS subscription when the intent
 * has none. After one send attempt through SmsMessageSender the service stops and returns
 * START_NOT_STICKY.
 */
package com.sonyericsson.conversations.ui;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.util.SubscriptionUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.transaction.SmsMessageSender;

/** Sends an SMS reply in the background without asking the user for confirmation. */
public class NoConfirmationSendService extends Service {

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means the service cannot be bound and works only through start requests.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each early exit stops the service and asks not to be restarted, so a rejected request
        // leaves nothing running.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (!TelephonyManager.ACTION_RESPOND_VIA_MESSAGE.equals(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        String message = extras.getString(Intent.EXTRA_TEXT);
        Uri intentData = intent.getData();

        if (intentData == null) {
            LogUtil.w("Called NoConfirmationSendService without recipients");
            stopSelf();
            return START_NOT_STICKY;
        }

        String recipients = Conversation.getRecipients(intentData);
        if (TextUtils.isEmpty(recipients) || TextUtils.isEmpty(message)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // For example, "111;222" becomes two destinations, "111" and "222".
        String[] dests = TextUtils.split(recipients, ";");

        SubscriptionUtil suil = SubscriptionUtil.getInstance();
        int subscriptionId = suil.getSubscriptionIdFromIntent(intent);
        // An intent without a valid subscription id falls back to the system's default SMS
        // subscription.
        if (subscriptionId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            subscriptionId = SmsManager.getDefaultSmsSubscriptionId();
        }
        SmsMessageSender sender = new SmsMessageSender(this, dests, message, subscriptionId);
        long threadId = -1;

        try {
            sender.sendMessage(threadId);
        } catch (Exception ex) {
            LogUtil.e(("Failed to send SMS message, threadId=" + threadId), ex);
        }
        stopSelf();

        return START_NOT_STICKY;
    }

}
