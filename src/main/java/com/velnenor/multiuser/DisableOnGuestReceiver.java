/*
 * Runs after boot: it starts MultiUserUtilService, disables the app's components when the current
 * user may not use messaging, and then disables this receiver. Both MultiUserUtils.disableApp and
 * the enabling branch of isUserAllowedToUseMessaging include receivers, so this component's state
 * can be changed again later.
 */
package com.velnenor.multiuser;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.velnenor.conversations.debug.LogUtil;

/**
 * Receiver used at boot to disable the app for users not allowed to use messaging.
 * It disables itself afterwards.
 */
public class DisableOnGuestReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is not rejected here and falls through to the boot handling below.
        if (intent != null && !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            LogUtil.w("Unexpected Intent, ignoring: " + intent.getAction());
            return;
        }
        // The service is started before the check because disableApp skips MultiUserUtilService,
        // so it keeps watching user switches even for a restricted user.
        context.startService(new Intent(context, MultiUserUtilService.class));

        if (!MultiUserUtils.isUserAllowedToUseMessaging()){
            MultiUserUtils.disableApp(context);
        }
        PackageManager pm = context.getPackageManager();
        // This runs whether or not the user was allowed, so the receiver stays off until something
        // enables it again.
        pm.setComponentEnabledSetting(
                new ComponentName(context, DisableOnGuestReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

}
