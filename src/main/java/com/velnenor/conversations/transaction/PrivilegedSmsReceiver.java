package com.velnenor.conversations.transaction;

import android.content.Context;
import android.content.Intent;

/**
 * SmsReceiver that always handles incoming broadcasts with privilege.
 */
public class PrivilegedSmsReceiver extends SmsReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Passes privilege as always true, regardless of the broadcast received.
        onReceiveWithPrivilege(context, intent, true);
    }
}
