/*
 * Passes each broadcast unchanged to SmsUpdateNotificationsReceiver's onReceive and adds no
 * behaviour of its own.
 */
package com.android.mms.transaction;

import android.content.Context;
import android.content.Intent;

public class SmsFailedUpdateNotificationsReceiver extends SmsUpdateNotificationsReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }
}
