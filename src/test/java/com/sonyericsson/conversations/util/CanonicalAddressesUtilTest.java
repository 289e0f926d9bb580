/*
 * Installs the host providers on a plain Application and creates a thread for one number. It reads
 * that thread's recipient_ids from the simple threads URI and checks that CanonicalAddressesUtil
 * maps those ids back to the number, both through the single lookup and through the full map.
 */
package com.sonyericsson.conversations.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;

import com.android.providers.HostProviders;
import com.sonyericsson.provider.TelephonyExtra;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The plain Application replaces the app's own application class for this test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CanonicalAddressesUtilTest {

    @Test
    public void recipientOfAThreadResolvesToItsAddress() {
        Context context = RuntimeEnvironment.getApplication();
        // The providers must be installed before getOrCreateThreadId, which goes through the
        // content resolver.
        HostProviders.install(context);
        long threadId = Telephony.Threads.getOrCreateThreadId(context, "+46701234567");

        String recipientIds;
        try (Cursor c = context.getContentResolver().query(
                TelephonyExtra.SIMPLE_THREADS_CONTENT_URI, new String[] {"recipient_ids"},
                "_id = " + threadId, null, null)) {
            // The result of moveToFirst is not checked, so if the thread row is missing, getString
            // fails instead of an assertion.
            c.moveToFirst();
            recipientIds = c.getString(0);
        }

        assertEquals("+46701234567",
                CanonicalAddressesUtil.getAddressesForRecipientIds(context, recipientIds));
        // The full map is keyed by the same recipient_ids string that the threads row holds.
        assertEquals("+46701234567",
                CanonicalAddressesUtil.getAddressesForRecipient(context).get(recipientIds));
    }
}
