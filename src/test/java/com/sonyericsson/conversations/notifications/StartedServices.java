package com.sonyericsson.conversations.notifications;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.sonyericsson.conversations.AppStart;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the services the app started, as the system would: each is created and given its start
 * command, and the main looper turns while their worker threads do the work.
 */
final class StartedServices {

    /**
     * Start ids are never reset, so they keep growing across runs and tests in the same process.
     */
    private static int sStartId;

    private StartedServices() {
    }

    /**
     * Runs the started services, and those they start, until none is left.
     */
    static void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // The queue is polled again after each service, so services started by a service are run
        // too. A service that always starts another would never let this end.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> service = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            Robolectric.buildService(service, intent).create().startCommand(0, ++sStartId);
            // Each service's background work finishes before the next one is taken.
            AppStart.finishBackgroundWork(false);
        }
    }
}
