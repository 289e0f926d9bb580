/*
 * Forwards every broadcast to SmsReceiver's onReceiveWithPrivilege, passing true as the privilege
 * flag.
 */
package com.android.mms.transaction;

import android.content.Context;
import android.content.Intent;

public class PrivilegedSmsSentReceiver extends SmsReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        onReceiveWithPrivilege(context, intent, true);
    }
}
