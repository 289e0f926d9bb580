/*
 * Checks that SMS backup models written by DatabaseWriter show up through the telephony providers.
 * Before each test, setUp installs the host providers on the Robolectric application. The sms
 * helper builds an unread SmsModel from string fields. Each test writes a list of models and then
 * queries the providers to see where the rows ended up.
 */
package com.sonyericsson.conversations.backup;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;

import com.android.providers.HostProviders;
import com.sonyericsson.provider.TelephonyExtra;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DatabaseWriterTest {

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // This must run before any write or query, since both tests write and read back through
        // this context's content resolver.
        HostProviders.install(mContext);
    }

    private static SmsModel sms(String address, String date, String type, String body) {
        SmsModel sms = new SmsModel();
        sms.setAddress(address);
        sms.setDate(date);
        sms.setType(type);
        // Every message is built as unread ("0"). That is why the first test expects the thread's
        // read column to be 0.
        sms.setRead("0");
        sms.setBody(body);
        return sms;
    }

    @Test
    public void restoredMessagesShowInTheirThreadWithSnippetAndCount() {
        ArrayList<SmsModel> backup = new ArrayList<>();
        backup.add(sms("+46701234567", "1000", "1", "Are you coming?"));
        // Both messages share one address, at dates 1000 and 2000. The later one, "On my way", is
        // expected as the thread snippet, with a count of 2.
        backup.add(sms("+46701234567", "2000", "2", "On my way"));

        new DatabaseWriter(mContext).saveSmsMessagesToDatabase(backup);

        try (Cursor c = mContext.getContentResolver().query(
                TelephonyExtra.SIMPLE_THREADS_CONTENT_URI,
                new String[] {"snippet", "message_count", "read"}, null, null, null)) {
            // Exactly one thread row is expected, because both messages have the same address.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("On my way", c.getString(0));
            assertEquals(2, c.getInt(1));
            assertEquals(0, c.getInt(2));
        }
    }

    @Test
    public void draftWithoutAddressGetsAThreadOfItsOwn() {
        ArrayList<SmsModel> backup = new ArrayList<>();
        // A draft (type "3") with a null address must still be written and given a thread id.
        backup.add(sms(null, "3000", "3", "Note"));

        new DatabaseWriter(mContext).saveSmsMessagesToDatabase(backup);

        // The thread id is read back from the stored SMS row, found by its body, and then looked
        // up in the thread table.
        String threadId;
        try (Cursor c = mContext.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[] {"thread_id"}, "body = ?", new String[] {"Note"}, null)) {
            c.moveToFirst();
            threadId = c.getString(0);
        }
        try (Cursor c = mContext.getContentResolver().query(
                TelephonyExtra.SemcThreads.CONTENT_URI, new String[] {"recipient_ids"},
                "_id = ?", new String[] {threadId}, null)) {
            // One thread row with that id must exist, so the draft was not left without a thread.
            assertEquals(1, c.getCount());
        }
    }
}
