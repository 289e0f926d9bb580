package com.sonyericsson.conversations.notifications;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs the services the app started, as the system would: each is created and given its start
 * command, and the main looper turns while their worker threads do the work.
 */
final class StartedServices {

    private static int sStartId;

    private StartedServices() {
    }

    /**
     * Runs the started services, and those they start, until none is left.
     */
    static void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> service = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            Robolectric.buildService(service, intent).create().startCommand(0, ++sStartId);
            finishBackgroundWork();
        }
    }

    /**
     * Lets every background looper finish what it has queued, turning the main looper meanwhile,
     * since work on the loopers may wait for the main thread. A looper that does not come round
     * within 20 s is left: loopers of earlier tests' applications live on in this process, and
     * one the work needs shows in the caller's wait for its outcome.
     */
    static void finishBackgroundWork() throws InterruptedException {
        Looper main = Looper.getMainLooper();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            CountDownLatch done = new CountDownLatch(1);
            if (looper == main || !new Handler(looper).post(done::countDown)) {
                continue;
            }
            long end = System.currentTimeMillis() + 20_000;
            while (!done.await(5, TimeUnit.MILLISECONDS)
                    && System.currentTimeMillis() < end) {
                shadowOf(main).idle();
            }
        }
        shadowOf(main).idle();
    }
}
