/*
 * Forwards SMS broadcasts to SmsReceiverService while a shared partial wake lock keeps the device
 * awake until the service stops. onReceive passes privileged as false, so deliver and sent actions
 * arriving there are dropped, and only a caller passing true forwards them. One monitor guards the
 * lock in both beginStartingService and finishStartingService.
 */
package com.velnenor.conversations.transaction;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.velnenor.conversations.debug.LogUtil;

/**
 * Receives SMS related intents and forwards them to SmsReceiverService.
 */
public class SmsReceiver extends BroadcastReceiver {

    /**
     * Created on first use and kept afterwards; it is not reference counted, so one release undoes
     * any number of acquires.
     */
    private static PowerManager.WakeLock sStartingService;

    private static final Object sStartingServiceSync = new Object();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Log.isLoggable("Conversations", Log.DEBUG)) {
            LogUtil.d("Intent received: " + intent);
        }
        onReceiveWithPrivilege(context, intent, false);
    }

    /**
     * Forwards the intent to SmsReceiverService while holding a wake lock.
     */
    final void onReceiveWithPrivilege(Context context, Intent intent,
            boolean privileged) {
        // && binds tighter than ||, so each action test applies only when the caller is
        // unprivileged.
        if (!privileged && "android.provider.Telephony.SMS_DELIVER".equals(
                intent.getAction())
                ||
                !privileged && "com.android.mms.transaction.MESSAGE_SENT".equals(intent.getAction())
        ) {
            // Without privilege, SMS deliver and message sent intents are ignored
            return;
        }

        intent.setClass(context, SmsReceiverService.class);
        // Copies this broadcast's result code into the "result" extra so the service can read it
        // after the broadcast has finished.
        intent.putExtra("result", getResultCode());
        beginStartingService(context, intent);
    }

    @SuppressLint({"WakelockTimeout", "InvalidWakeLockTag"})
    public static void beginStartingService(Context context, Intent intent) {
        synchronized (sStartingServiceSync) {
            if ( sStartingService == null ) {
                PowerManager pm =
                    (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                sStartingService = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "StartingAlertService");
                sStartingService.setReferenceCounted(false);
            }
            // Acquired before startService with no timeout, so it stays held until
            // finishStartingService releases it.
            sStartingService.acquire();
            context.startService(intent);
        }
    }

    public static void finishStartingService(Service service, int startId) {
        synchronized (sStartingServiceSync) {
            if ( sStartingService != null ) {
                // stopSelfResult returns true only for the most recent start id, so the lock stays
                // held while newer starts are still pending.
                if ( service.stopSelfResult(startId) ) {
                    sStartingService.release();
                }
            }
        }
    }
}
