package com.android.mms.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.conversations.transaction.TransactionService;

/**
 * Starts the transaction service with the on-boot action when a broadcast is received.
 */
public class MmsBootRetryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The on-boot action is sent explicitly to TransactionService regardless of what the
        // received intent contains.
        Intent intent2 = new Intent("android.intent.action.ACTION_ONBOOT", null,
                context, TransactionService.class);
        context.startService(intent2);
    }
}
