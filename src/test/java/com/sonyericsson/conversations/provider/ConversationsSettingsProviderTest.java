/*
 * Checks that the settings provider answers a query on its settings URI with a row holding the MMS
 * limits from MmsConfig: the maximum message size in kilobytes and the maximum recipient count.
 */
package com.sonyericsson.conversations.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import com.android.mms.MmsConfig;
import com.sonyericsson.conversations.AppStart;
import com.sonyericsson.conversations.ConversationsApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConversationsSettingsProviderTest {

    @Test
    public void anotherAppReadsTheMmsLimitsOfMmsConfig() {
        ConversationsApp app = AppStart.prepare();

        try (Cursor c = app.getContentResolver().query(
                Uri.parse("content://com.sonyericsson.conversations/settings"),
                null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The size column holds whole kilobytes: the byte limit with overhead divided by 1024
            // and rounded down, so 307,200 bytes reads as 300.
            assertEquals(MmsConfig.getMaxMessageSizeWithOverhead() / 1024,
                    c.getInt(c.getColumnIndexOrThrow(Conversations.SettingsColumns.MMS_MAX_SIZE)));
            assertEquals(MmsConfig.getMaxRecipientCount(),
                    c.getInt(c.getColumnIndexOrThrow(Conversations.SettingsColumns.MAX_RECIPIENTS)));
        }
    }
}
