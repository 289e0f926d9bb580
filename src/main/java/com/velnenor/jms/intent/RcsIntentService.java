/*
 * Takes the intents forwarded by RcsIntentReceiver on the IntentService worker thread, logs their
 * extras when debugging is on, and hands each one to the RcsIntentServiceApi from ImApiHolder for
 * queuing. The actual dispatch happens later on the processor's own executor, not on this thread.
 */
package com.velnenor.jms.intent;

import static com.velnenor.jms.util.ErrorUtil.handleUnsupportedCase;
import static com.velnenor.jms.util.LogUtil.enter;
import static com.velnenor.jms.util.LogUtil.log;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.velnenor.jms.ImApiHolder;
import com.velnenor.jms.util.LogUtil;

public class RcsIntentService extends IntentService {

    private static void logBundle(Bundle bundle) {
        // Logs the key, the value's text and the value's class for each extra, and logs null
        // values as null.
        for (String key : bundle.keySet()) {
            Object extra = bundle.get(key);
            if (extra != null) {
                log(key).add(" ").add(extra.toString()).add(" ").add(extra.getClass().getName()).flushAsDebug();
            } else {
                log(key).add(" null").flushAsDebug();
            }
        }
    }

    public RcsIntentService() {
        // The name passed to IntentService names its worker thread.
        super(RcsIntentService.class.getCanonicalName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (LogUtil.DEBUG) {
            enter();
        }

        // A null intent is reported as unsupported and nothing is queued.
        if (intent == null) {
            handleUnsupportedCase(new StringBuilder(RcsIntentService.class.getSimpleName())
                    .append(" should never be started with no intent to handle!").toString());
            return;
        }

        if (LogUtil.DEBUG) {
            Bundle intentBundle = intent.getExtras();
            if (intentBundle != null) {
                logBundle(intentBundle);
            }
        }

        // RcsIntentReceiver starts this service only after checking that this getter returns
        // non-null.
        ImApiHolder.getRcsIntentServiceApi().pushRcsIntentForProcessing(intent);
    }
}
