package com.velnenor.conversations.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A SMS BroadcastReceiver that forwards
 * the received intent to the SmsReceiverService.
 */
public class SmsSendReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Set class explicitly
        intent.setClass(context, SmsReceiverService.class);
        SmsReceiver.beginStartingService(context, intent);
    }
}
