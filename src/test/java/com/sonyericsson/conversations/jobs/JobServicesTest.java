/*
 * Checks three background jobs that AppStart.prepare schedules, each looked up as a pending job by
 * id. A job is run by setting up its JobService and calling onStartJob with JobParameters built by
 * reflection. Then the test waits, through latches or polling, for any work the job continues
 * elsewhere. Job 5 caches contact names after contacts change. Job 4 empties the vCard name cache
 * after message changes. Job 9 builds dynamic shortcuts for recent conversations, ranked and
 * labelled by contact name or number.
 */
package com.sonyericsson.conversations.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.Telephony;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.AppStart;
import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.model.ModelCache;
import com.sonyericsson.conversations.util.ContactLookup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The background jobs as the app schedules them at its start; each is run as the OS runs a
 * pending job once its trigger fires.
 */
@RunWith(RobolectricTestRunner.class)
public class JobServicesTest {

    /**
     * Returns null when no job with that id is scheduled.
     */
    private static JobInfo pending(ConversationsApp app, int jobId) {
        return app.getSystemService(JobScheduler.class).getPendingJob(jobId);
    }

    /** What the OS hands the service when the job's trigger fires; the id is what counts. */
    private static JobParameters parameters(JobInfo job) {
        // Calls a non-public constructor through reflection. Only the job id and its extras carry
        // values; every other argument is null, 0 or false. The argument list must match the
        // constructor of the platform level Robolectric runs, or the reflective call throws.
        return ReflectionHelpers.callConstructor(JobParameters.class,
                from(IBinder.class, null), from(String.class, null), from(int.class, job.getId()),
                from(PersistableBundle.class, job.getExtras()), from(Bundle.class, null),
                from(ClipData.class, null), from(int.class, 0), from(boolean.class, false),
                from(boolean.class, false), from(boolean.class, false), from(Uri[].class, null),
                from(String[].class, null), from(Network.class, null));
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Waits at most 10 s of real time. It idles the main looper between polls and fails with
        // "timed out" once the deadline passes.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void addContact(ContentResolver resolver, String name, String number) {
        ContentValues values = new ContentValues();
        // Inserts a raw contact under an account type and takes its id from the returned URI's
        // last segment. Name and phone data rows are then linked to that raw contact id.
        values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.google");
        long rawId = Long.parseLong(resolver.insert(ContactsContract.RawContacts.CONTENT_URI,
                values).getLastPathSegment());
        values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, name);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, number);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
    }

    @Test
    public void contactLookupJobCachesTheNamesOfChangedContacts() throws Exception {
        ConversationsApp app = AppStart.prepare();
        // Job 5 must be triggered by changes under the phone data URI.
        JobInfo job = pending(app, 5);
        assertEquals(Phone.CONTENT_URI, job.getTriggerContentUris()[0].getUri());
        ContactLookup lookup = ContactLookup.getInstance();
        // The name is unknown before the contact exists, so a later name can only come from the
        // job.
        assertNull(lookup.getPerson(false, "+46731112233").name);
        addContact(app.getContentResolver(), "Bertil", "+46731112233");

        JobService service = Robolectric.setupService(ContactLookupJobService.class);
        // true means the job continues in the background. The test queues a latch on the lookup's
        // executor, waits up to 10 s for it, then idles the main looper so results posted back are
        // handled.
        assertTrue(service.onStartJob(parameters(job)));
        CountDownLatch done = new CountDownLatch(1);
        lookup.mContactInformationExecutor.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        // The service must have reported the job finished.
        assertTrue(shadowOf(service).getIsJobFinished());
        assertEquals("Bertil", lookup.getPerson(false, "+46731112233").name);
    }

    @Test
    public void modelCacheJobEmptiesTheMessageCachesWhenTheMessagesChange() {
        ConversationsApp app = AppStart.prepare();
        // Job 4 must be triggered by changes under the combined MMS and SMS URI.
        JobInfo job = pending(app, 4);
        assertEquals(Telephony.MmsSms.CONTENT_URI, job.getTriggerContentUris()[0].getUri());
        Uri vCard = Uri.parse("content://mms/part/1");
        // Seeds one entry so its removal shows the job ran.
        ModelCache.getInstance().mVCardContactNameCache.put(vCard, "Anna");

        JobService service = Robolectric.setupService(ModelCacheJobService.class);
        // false means the job has done all its work inside onStartJob, so the cache can be checked
        // straight away.
        assertFalse(service.onStartJob(parameters(job)));

        assertNull(ModelCache.getInstance().mVCardContactNameCache.get(vCard));
    }

    @Test
    public void shortcutsJobNamesTheRecentConversations() throws Exception {
        ConversationsApp app = AppStart.prepare();
        addContact(app.getContentResolver(), "Cecilia", "+46732223344");
        // Two conversations: one from a stored contact at date 1000, and one from an unknown
        // number at date 2000.
        insertSms(app.getContentResolver(), "+46732223344", 1000L);
        insertSms(app.getContentResolver(), "+46733334455", 2000L);
        // Waits until the shortcuts manager has cached both conversations and job 9 has been
        // scheduled, before running that job.
        await(() -> {
            List<?> items = ApiHolder.getApis().getShortcutsManager()
                    .mConversationItemManager.mXmsItemCache;
            return items != null && items.size() == 2 && pending(app, 9) != null;
        });

        JobService service = Robolectric.setupService(ConversationShortcutsJobService.class);
        assertTrue(service.onStartJob(parameters(pending(app, 9))));
        await(() -> shadowOf(service).getIsJobFinished());

        List<String> labels = new ArrayList<>();
        List<ShortcutInfo> shortcuts = new ArrayList<>(
                app.getSystemService(ShortcutManager.class).getDynamicShortcuts());
        // Sorted by ascending rank, so the lowest rank comes first. Subtraction is enough for such
        // small ranks.
        shortcuts.sort((a, b) -> a.getRank() - b.getRank());
        for (ShortcutInfo shortcut : shortcuts) {
            labels.add(shortcut.getShortLabel().toString());
        }
        assertEquals(2, labels.size());
        // The first shortcut is the conversation with the later message, from an unknown number,
        // so it is labelled by the number. Spaces are stripped so a formatted number still
        // matches.
        assertTrue(labels.toString(), labels.get(0).replace(" ", "").contains("733334455"));
        // The second shortcut belongs to the stored contact and shows its display name.
        assertEquals("Cecilia", labels.get(1));
    }

    private static void insertSms(ContentResolver resolver, String address, long date) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, address);
        values.put(Telephony.Sms.DATE, date);
        values.put(Telephony.Sms.BODY, "Hello");
        values.put(Telephony.Sms.SUBSCRIPTION_ID, 1);
        resolver.insert(Telephony.Sms.Inbox.CONTENT_URI, values);
    }
}
