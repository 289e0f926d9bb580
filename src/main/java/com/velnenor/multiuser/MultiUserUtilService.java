/*
 * Keeps a receiver for ACTION_USER_FOREGROUND registered while the service lives. When a user
 * comes to the foreground, it disables the app if that user may not use messaging. Otherwise it
 * pre-initialises ConversationsApp when needed and refreshes the notification badge.
 * DisableOnGuestReceiver starts it at boot, and MultiUserUtils never disables it.
 */
package com.velnenor.multiuser;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.ConversationsApp;

public class MultiUserUtilService extends Service {

    private BroadcastReceiver mReceiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after its process is killed, which
        // runs onCreate again and registers the receiver again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, and any bind attempt throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_USER_FOREGROUND);
        mReceiver = new BroadcastReceiver() {

            @Override
            public final void onReceive(final Context context, final Intent intent) {
                // Check the access permission for the user that came to the foreground.
                if (!MultiUserUtils.isUserAllowedToUseMessaging()) {
                    // Returning here skips pre-initialisation and the badge update for a
                    // restricted user.
                    MultiUserUtils.disableApp(context);
                    return;
                }
                // getAppContext is cast to ConversationsApp, so the application object must be
                // that class.
                if (!((ConversationsApp) ConversationsApp.getAppContext()).mAppPreInitialized) {
                    ((ConversationsApp)ConversationsApp.getAppContext()).preInit();
                }
                // When getApis is null, the badge refresh is skipped instead of failing.
                if (null != ApiHolder.getApis()) {
                    ApiHolder.getApis().getNotificationManager().updateBadgeIcon();
                }
            }
        };
        registerReceiver(mReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // This pairs with the registration in onCreate, which sets mReceiver before registering
        // it.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }
}
