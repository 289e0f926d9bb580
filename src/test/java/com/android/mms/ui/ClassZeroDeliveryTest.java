/*
 * Delivers a flash SMS to the prepared app while it is the default SMS app. The receiver service
 * that the app starts is run by hand, and the test waits for ClassZeroActivity to be started. It
 * then checks the dialog text and that the SMS provider holds no message.
 */
package com.android.mms.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Telephony;

import com.sonyericsson.conversations.AppStart;
import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.settings.SettingsManager;
import com.velnenor.conversations.transaction.SmsReceiverService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephony;

import java.time.Duration;

/**
 * A class-0 (flash) SMS as the phone delivers it: shown at once, not stored.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassZeroDeliveryTest {

    @Test
    public void deliveredFlashSmsOpensItsDialog() throws Exception {
        ConversationsApp app = AppStart.prepare();
        // The user has made the app the default SMS app, which alone gets SMS_DELIVER.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        // Tells the settings manager that the app is now the default SMS app.
        SettingsManager.getInstance(app).onDefaultSmsPackageChanged(true);
        // GSM SMS-DELIVER from 5551234567, data coding 0x10 (message class 0), text "hello".
        byte[] pdu = ClassZeroActivityTest.hex("00040A81551532547600109930925161958005E8329BFD06");

        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
        // The OS runs the service the receiver started.
        Intent received = shadowOf(app).getNextStartedService();
        // Skips the other started services until the receiver service's intent comes up.
        while (!SmsReceiverService.class.getName().equals(received.getComponent().getClassName())) {
            received = shadowOf(app).getNextStartedService();
        }
        // Robolectric does not run started services by itself, so the service is created and given
        // one start command.
        Robolectric.buildService(SmsReceiverService.class, received).create().startCommand(0, 1);
        Intent shown = null;
        // The wait for the activity is polled up to 500 times. Each round advances looper time 10
        // ms and sleeps 10 ms of real time, so up to five seconds of sleep in all.
        for (int i = 0; i < 500 && shown == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
            shown = shadowOf(app).getNextStartedActivity();
        }

        // If no activity was started in time, shown is still null at this point.
        assertEquals(ClassZeroActivity.class.getName(), shown.getComponent().getClassName());
        Robolectric.buildActivity(ClassZeroActivity.class, shown).create();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("hello", shadowOf(dialog).getMessage().toString());
        // A flash SMS is shown but not stored, so the SMS provider must be empty.
        try (Cursor c = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, null, null,
                null, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
