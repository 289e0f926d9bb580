/*
 * Forwards each received RCS broadcast to RcsIntentService as an explicit intent with the same
 * action and extras. It drops the broadcast when ImApiHolder has no RcsIntentServiceApi yet.
 */
package com.velnenor.jms.intent;

import static com.velnenor.jms.util.LogUtil.log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.jms.ImApiHolder;

public class RcsIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // A broadcast dropped here is not queued anywhere.
        if (ImApiHolder.getRcsIntentServiceApi() == null) {
            log("ImApi not initialized!").flushAsDebug();
            return;
        }

        Intent rcsIntentService = new Intent(context, RcsIntentService.class);
        // Only the action and extras are copied, and the processor dispatches on the action.
        rcsIntentService.setAction(intent.getAction());
        rcsIntentService.putExtras(intent);
        context.startService(rcsIntentService);
    }
}
