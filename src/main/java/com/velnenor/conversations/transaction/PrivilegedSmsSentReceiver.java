package com.velnenor.conversations.transaction;

import android.content.Context;
import android.content.Intent;

/**
 * SmsReceiver for sent messages that always handles broadcasts with privilege.
 */
public class PrivilegedSmsSentReceiver extends SmsReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Passes privilege as always true, regardless of the broadcast received.
        onReceiveWithPrivilege(context, intent, true);
    }
}
