/*
 * Runs a backup and restore round trip through MessagesBackupAgent. Two SMS are inserted and
 * dumped to text, and the agent backs them up into a Robolectric BackupDataOutput. All SMS are
 * then deleted, and the captured entities are replayed as the restore input. The restore's queued
 * AsyncTask work is run on a paused executor, and the dump taken afterwards must equal the first
 * one. tearDown clears the executor override after each test.
 */
package com.sonyericsson.conversations.backup;

import static org.junit.Assert.assertEquals;

import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.ParcelFileDescriptor;
import android.provider.Telephony;

import com.android.providers.HostProviders;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.annotation.Config;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MessagesBackupAgentTest {

    @After
    public void tearDown() {
        // This undoes the overrideExecutor call made in the test, so the paused executor is not
        // used by later tests in the same run.
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void restoreOfABackupPutsTheSameMessagesBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HostProviders.install(context);
        ContentResolver resolver = context.getContentResolver();
        // The body holds '<', '&' and '>'. The final comparison would catch a body changed by
        // escaping on the way through the backup.
        insert(resolver, "+46701234567", 1000L, 1, "Are you coming? <yes & no>");
        insert(resolver, "+46701234567", 2000L, 2, "On my way");
        // This dump, taken before backup, is the expected state after restore.
        String before = dump(resolver);

        MessagesBackupAgent agent =
                BackupAgentController.of(new MessagesBackupAgent()).create().get();
        BackupDataOutput output = BackupDataOutputFactory.newInstance();
        // No earlier state is passed (null). The new state is written to a file named "backup" in
        // the app's files directory.
        agent.onBackup(null, output, state(context, "backup"));

        // Clearing every SMS means the dump after restore can only contain rows the restore wrote.
        resolver.delete(Telephony.Sms.CONTENT_URI, null, null);
        BackupDataInputBuilder input = BackupDataInputBuilder.newBuilder();
        // Each entity the backup wrote is copied in order into the input builder, so the restore
        // reads exactly what the backup produced.
        for (BackupDataEntity entity
                : ((ShadowBackupDataOutput) Shadow.extract(output)).getEntities()) {
            input.addEntity(entity);
        }
        // With a paused executor, the restore's AsyncTask work is only queued. Nothing runs until
        // runAll, so the comparison must come after it.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        agent.onRestore(input.build(), 1, state(context, "restore"));
        executor.runAll();

        assertEquals(before, dump(resolver));
    }

    private static void insert(ContentResolver resolver, String address, long date, int type,
            String body) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, address);
        values.put(Telephony.Sms.DATE, date);
        values.put(Telephony.Sms.TYPE, type);
        values.put(Telephony.Sms.READ, 1);
        values.put(Telephony.Sms.BODY, body);
        resolver.insert(Telephony.Sms.CONTENT_URI, values);
    }

    /**
     * Writes one line per message with the columns joined by '|'. The rows are sorted by date so
     * the text does not depend on insertion order. A null column is appended as "null".
     */
    private static String dump(ContentResolver resolver) {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = resolver.query(Telephony.Sms.CONTENT_URI,
                new String[] {"address", "date", "type", "read", "body"}, null, null,
                "date ASC")) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    sb.append(c.getString(i)).append('|');
                }
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Opens the named file in the app's files directory for reading and writing, creating it if
     * needed. It serves as the agent's state descriptor.
     */
    private static ParcelFileDescriptor state(Context context, String name) throws Exception {
        return ParcelFileDescriptor.open(new File(context.getFilesDir(), name),
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }
}
