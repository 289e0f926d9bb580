/*
 * Starts ClassZeroActivity with a single flash SMS PDU. It checks that the dialog shows the
 * message text and that pressing the positive button finishes the activity. The hex helper is also
 * used by the delivery test in the same package.
 */
package com.android.mms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ClassZeroActivityTest {

    @Test
    public void showsTheFlashSmsAndFinishesWhenDismissed() {
        // GSM SMS-DELIVER from 5551234567, data coding 0x10 (message class 0), text "hello".
        byte[] pdu = hex("00040A81551532547600109930925161958005E8329BFD06");
        // The PDU array and the 3gpp format go in as the extras "pdus" and "format".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClassZeroActivity.class)
                .putExtra("pdus", new Object[] {pdu})
                .putExtra("format", "3gpp");
        ActivityController<ClassZeroActivity> controller =
                Robolectric.buildActivity(ClassZeroActivity.class, intent).create();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("hello", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effect runs on the main looper before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }

    /**
     * Parses two hex digits per byte. An odd last digit is dropped because length / 2 rounds down:
     * for example "0A1" gives the single byte 0x0A.
     */
    static byte[] hex(String s) {
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
