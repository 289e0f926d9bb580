/*
 * Sends a cell broadcast to the prepared app with the cell broadcast setting on or off. It checks
 * that the app then starts the cell broadcast screen with the text, or starts nothing. The started
 * intent is then used to build ClassZeroActivity, so that the dialog text can be read.
 */
package com.android.mms.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsCbLocation;
import android.telephony.SmsCbMessage;

import com.android.mms.ui.ClassZeroActivity;
import com.sonyericsson.conversations.AppStart;
import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A cell broadcast as the phone delivers it; its text shows in the cell broadcast screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CellBroadcastReceiverTest {

    /**
     * Wraps a 3GPP cell-wide message in the intent under the extra "message"; only the body
     * changes between the tests.
     */
    private static Intent cellBroadcast(String body) {
        SmsCbMessage message = new SmsCbMessage(SmsCbMessage.MESSAGE_FORMAT_3GPP,
                SmsCbMessage.GEOGRAPHICAL_SCOPE_CELL_WIDE, 1, new SmsCbLocation("24001"), 50,
                "en", body, SmsCbMessage.MESSAGE_PRIORITY_NORMAL, null, null, 0, 1);
        return new Intent("android.provider.Telephony.SMS_CB_RECEIVED").putExtra("message", message);
    }

    /** The app with the cell broadcast setting of the settings screen on or off. */
    private static ConversationsApp start(boolean cellBroadcasts) {
        ConversationsApp app = AppStart.prepare();
        // Writes the preference straight into the settings' SharedPreferences with commit, so it
        // holds before the broadcast is sent.
        SettingsManager.getInstance(app).mPreferences.edit()
                .putBoolean("semc_pref_key_cellbroadcast_enabled", cellBroadcasts).commit();
        return app;
    }

    @Test
    public void broadcastTextShowsInItsScreen() {
        ConversationsApp app = start(true);

        app.sendBroadcast(cellBroadcast("Storm warning for the coast@@@"));
        // Runs the main looper so the receiver handles the broadcast before the started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.mms.ui.CellBroadcastActivity", shown.getComponent().getClassName());
        // Builds ClassZeroActivity from the started intent, which raises the dialog read below.
        Robolectric.buildActivity(ClassZeroActivity.class, shown).create();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The sent body ends in @@@; the text shown is expected without it.
        assertEquals("Storm warning for the coast", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void noScreenWhenCellBroadcastsAreTurnedOff() {
        ConversationsApp app = start(false);

        app.sendBroadcast(cellBroadcast("Storm warning"));
        shadowOf(Looper.getMainLooper()).idle();

        // Null here means that after the looper ran, no activity was started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
