/*
 * Updates the badge icon through the notification manager proxy when a broadcast says the message
 * database was changed outside the app; every broadcast is first logged when debug logging is on.
 */
package com.sonyericsson.conversations.dbchangereceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sonyericsson.conversations.ApiHolder;
import com.velnenor.conversations.debug.LogUtil;

/**
 * A {@link BroadcastReceiver} implementation to listen to XMS database changes.
 */
public class XmsDbChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (LogUtil.DEBUG_LOG) {
            LogUtil.d("Mms/Sms db changed externally.");
        }

        // A null intent or any other action is ignored, so only the external provider change
        // action updates the badge.
        if (intent != null &&
                "android.provider.action.EXTERNAL_PROVIDER_CHANGE".equals(intent.getAction())) {
            ApiHolder.getApis().getNotificationManagerProxy().updateBadgeIcon();
        }
    }
}
