/*
 * Runs the app under Robolectric as the owner or as a guest barred from SMS, sends the boot or
 * user-foreground broadcast, and checks which messaging components end up disabled. Each test
 * builds its app with startAs, fires the intent through broadcast, and reads each component's
 * setting with state.
 */
package com.velnenor.multiuser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.os.UserManager;

import com.sonyericsson.conversations.AppStart;
import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.ui.ConversationListActivity;
import com.sonyericsson.conversations.ui.NoConfirmationSendService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A user's boot, and a switch of the foreground user: a guest without SMS gets the messaging
 * components disabled, the owner keeps them.
 */
@RunWith(RobolectricTestRunner.class)
public class DisableOnGuestReceiverTest {

    private static ConversationsApp startAs(boolean owner) {
        ConversationsApp app = AppStart.prepare();
        UserManager users = app.getSystemService(UserManager.class);
        shadowOf(users).setIsSystemUser(owner);
        // The user is the system user only when owner is true, and DISALLOW_SMS is set exactly
        // when it is false, so startAs(false) gives a guest without SMS.
        shadowOf(users).setUserRestriction(Process.myUserHandle(), UserManager.DISALLOW_SMS,
                !owner);
        return app;
    }

    private static int state(ConversationsApp app, Class<?> component) {
        // A component never changed reads as COMPONENT_ENABLED_STATE_DEFAULT, so the keep checks
        // use assertNotEquals against DISABLED rather than expecting ENABLED.
        return app.getPackageManager().getComponentEnabledSetting(
                new ComponentName(app, component));
    }

    private static void broadcast(ConversationsApp app, String action) {
        app.sendBroadcast(new Intent(action));
        // Idling runs the queued receivers, and whatever they post, before the asserts read the
        // component states.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void guestWithoutSmsGetsMessagingDisabledAtBoot() {
        ConversationsApp app = startAs(false);

        broadcast(app, Intent.ACTION_BOOT_COMPLETED);

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                state(app, NoConfirmationSendService.class));
        assertNotEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                state(app, ConversationListActivity.class));
        // The boot broadcast must also have started MultiUserUtilService, matched by the class
        // name of the started intent's component.
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(started ->
                MultiUserUtilService.class.getName().equals(
                        started.getComponent().getClassName())));
    }

    @Test
    public void ownerKeepsMessagingAtBoot() {
        ConversationsApp app = startAs(true);

        broadcast(app, Intent.ACTION_BOOT_COMPLETED);

        assertNotEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                state(app, NoConfirmationSendService.class));
    }

    @Test
    public void guestComingToTheForegroundGetsMessagingDisabled() {
        ConversationsApp app = startAs(true);
        // The service is created first, so the foreground broadcast arrives while it is set up.
        // The second startAs then applies the guest settings, and its returned app is not used.
        Robolectric.setupService(MultiUserUtilService.class);
        startAs(false);

        broadcast(app, Intent.ACTION_USER_FOREGROUND);

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                state(app, NoConfirmationSendService.class));
    }
}
