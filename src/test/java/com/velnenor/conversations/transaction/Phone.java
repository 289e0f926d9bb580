package com.velnenor.conversations.transaction;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.sonyericsson.conversations.AppStart;
import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.settings.SettingsManager;
import com.sonyericsson.conversations.util.SubscriptionUtil;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelephony;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the phone does around the app in the transaction tests: one SIM of operator 001-01, this
 * app as the default SMS app, services started as they are asked for, an MMS network given when
 * one is requested.
 */
public final class Phone {
    public static final int SUB_ID = 1;

    private Phone() {
    }

    /**
     * Sets up the phone and returns the app only once the app's own subscription helper counts
     * SUB_ID as active, so no test starts before the SIM is seen.
     */
    public static ConversationsApp start() {
        ConversationsApp app = AppStart.prepare();
        // The user has made this the default SMS app, as the list screen asks.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        // The settings are told of the change directly, since setting the shadow's default package
        // sends no broadcast here.
        SettingsManager.getInstance(app).onDefaultSmsPackageChanged(true);
        SubscriptionInfo sim = SubscriptionInfoBuilder.newBuilder().setId(SUB_ID)
                .setSimSlotIndex(0).setMcc("001").setMnc("01").buildSubscriptionInfo();
        shadowOf(app.getSystemService(SubscriptionManager.class))
                .setActiveSubscriptionInfos(sim);
        // The default SMS subscription is the same id, so sends without an explicit SIM also go
        // through SUB_ID.
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(SUB_ID);
        await(() -> SubscriptionUtil.getInstance().isActiveSubscriptionId(SUB_ID), "the SIM");
        return app;
    }

    /** Runs the main looper until the condition holds, for half a minute at most. */
    public static void await(BooleanSupplier condition, String what) {
        // The deadline is real time, about 30 s. Each round moves the main looper 50 ms of
        // simulated time and then sleeps 25 ms of real time, so background threads can also make
        // progress.
        for (long end = System.nanoTime() + 30_000_000_000L; System.nanoTime() < end; ) {
            if (condition.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // The interrupt flag is set again and the loop goes on, so waiting still ends only
                // at the condition or the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // One last check after the deadline, so a condition that turns true in the final round
        // still passes. The message names what was awaited.
        assertTrue("waited in vain for " + what, condition.getAsBoolean());
    }

    /** Creates and starts the services the app starts, until one of the given class has run. */
    public static void runStartedServices(Application app, Class<? extends Service> awaited) {
        // A one-element array, because the lambda cannot assign a local. Once the awaited class
        // has run, it stays true for later rounds.
        boolean[] ran = {false};
        await(() -> {
            Intent intent;
            // Drains every queued start each round, including starts made by services that just
            // ran.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                try {
                    Class<? extends Service> type = Class.forName(
                            intent.getComponent().getClassName()).asSubclass(Service.class);
                    // Flags 0 and start id 1. The intent is passed on, so the service sees the
                    // extras it was started with.
                    Robolectric.buildService(type, intent).create().startCommand(0, 1);
                    ran[0] |= type == awaited;
                } catch (ClassNotFoundException e) {
                    // An intent for a class that is not on the test classpath fails at once,
                    // instead of waiting out the deadline.
                    throw new IllegalStateException(e);
                }
            }
            return ran[0];
        }, awaited.getSimpleName());
    }

    /** Waits for the app to request a network and gives it a connected MMS network. */
    public static void giveMmsNetwork(Application app) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The network must not be added before a callback is registered, or onAvailable below
        // would reach no one.
        await(() -> !shadowOf(cm).getNetworkCallbacks().isEmpty(), "a network request");
        Network network = ShadowNetwork.newInstance(100);
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE_MMS, 0,
                true, NetworkInfo.State.CONNECTED));
        // Every registered callback is given the network, whatever it asked for.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
    }

    /**
     * Sends a broadcast as the system does to the default SMS app: to its receiver, with the
     * permission the receiver asks for.
     */
    static void broadcast(Application app, Intent intent, Class<?> receiver, String permission) {
        // Granted before sending, so the receiver's permission requirement is met.
        shadowOf(app).grantPermissions(permission);
        // The intent is made explicit, so only the named receiver gets it, as with the system's
        // delivery to the default SMS app.
        app.sendBroadcast(intent.setClassName(app, receiver.getName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns 0 when the provider gives no cursor. The cursor is always closed.
     */
    public static int count(Application app, Uri uri, String selection, String... args) {
        try (Cursor cursor = app.getContentResolver().query(uri, null, selection, args, null)) {
            return cursor == null ? 0 : cursor.getCount();
        }
    }
}
