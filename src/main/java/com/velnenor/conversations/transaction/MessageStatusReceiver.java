package com.velnenor.conversations.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the delivery report of a sent SMS and hands it to SmsReceiverService, which updates
 * the message's status.
 */
public class MessageStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored.
        if ("com.android.mms.transaction.MessageStatusReceiver.MESSAGE_STATUS_RECEIVED"
                .equals(intent.getAction())) {
            // Setting the class sends the same intent, with its action and extras, to
            // SmsReceiverService.
            intent.setClass(context, SmsReceiverService.class);
            SmsReceiver.beginStartingService(context, intent);
        }
    }
}
