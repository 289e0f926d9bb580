package com.velnenor.conversations.transaction;

import android.content.Context;
import android.content.Intent;

/**
 * A SMS BroadcastReceiver that tries to
 * send a queued SMS message.
 */
public class SmsSendQueuedMessagesReceiver extends SmsReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Boot becomes a queue-flush request so that queued SMS go out after a restart.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

            // Send a new Intent using the SEND_QUEUED_MESSAGES action, since
            // the service does not know the meaning of the ACTION_BOOT_COMPLETED
            intent = new Intent("com.android.mms.transaction.SmsSendQueuedMessagesReceiver.SEND_QUEUED_MESSAGES");
        }
        super.onReceive(context, intent);
    }
}
