/*
 * Covers drafts and scheduled messages through the real UI and the scheduled draft service. setUp
 * inserts one read inbox SMS from ADDRESS, a minute old, so the conversation list has a row at
 * position 0. Started services are drained and run by hand, and waitFor polls for work the service
 * does on its own thread. draftAlarm picks out the alarm aimed at ScheduledDraftReceiver. The
 * first test reopens a conversation to find its draft. The second schedules through the date and
 * time pickers and fires the alarm. The third saves two drafts directly and checks that the
 * overdue one is sent while the future one keeps its alarm.
 */
package com.sonyericsson.conversations.draft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Service;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.widget.EditText;
import android.widget.ListView;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.Apis;
import com.sonyericsson.conversations.AppStart;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.model.Participant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * Drafts kept in the composer and messages scheduled for sending.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduledDraftTest {

    /**
     * This is the sender of the inbox message from setUp. It is also the destination expected when
     * the scheduled message is sent.
     */
    private static final String ADDRESS = "+46701234567";

    /**
     * The composer's normal message priority.
     */
    private static final int NORMAL_PRIORITY = 1;

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        AppStart.prepare();
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, ADDRESS);
        values.put(Telephony.Sms.BODY, "Lunch?");
        // One minute in the past.
        values.put(Telephony.Sms.DATE, System.currentTimeMillis() - 60_000L);
        values.put(Telephony.Sms.READ, 1);
        mApp.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
    }

    private static void openFirstConversation(Activity activity) {
        ListView conversations = (ListView) activity.findViewById(R.id.conversationlist_view);
        // Clicks the first row with its view, position 0 and its item id, as a tap would. The list
        // must already be laid out with at least one child.
        conversations.performItemClick(conversations.getChildAt(0), 0,
                conversations.getItemIdAtPosition(0));
        AppStart.settle(activity);
    }

    /**
     * Runs the services the app started, as the system would.
     */
    private void runStartedServices(Class<? extends Service> serviceClass) {
        // Idling first lets pending main-thread work start its services before the queue is
        // drained.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service;
        // Takes every started-service intent off the queue. Intents for other classes are consumed
        // without being run. A matching one is created and started with flags 0 and start id 1.
        while ((service = shadowOf(mApp).getNextStartedService()) != null) {
            if (serviceClass.getName().equals(service.getComponent().getClassName())) {
                Robolectric.buildService(serviceClass, service).create().startCommand(0, 1);
            }
        }
    }

    /**
     * Waits for work that a service does on its own thread.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 tries of 10 ms each, about 5 s. The main looper is idled each time so
        // results posted back from the service thread are handled.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The alarm the scheduled draft service set, among those other parts of the app set.
     */
    private static ShadowAlarmManager.ScheduledAlarm draftAlarm(ShadowAlarmManager alarms) {
        // Returns the first alarm whose PendingIntent targets ScheduledDraftReceiver, or null if
        // there is none. Other alarms the app set are skipped.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (ScheduledDraftReceiver.class.getName().equals(shadowOf(alarm.operation)
                    .getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void draftLeftInTheComposerIsThereWhenTheConversationOpensAgain() {
        Activity activity = AppStart.launch(null);
        openFirstConversation(activity);
        ((EditText) activity.findViewById(R.id.conversation_edit_text)).setText("Half a tho");
        AppStart.settle(activity);

        // Leaving the conversation with Back and then opening it again is the path the draft must
        // survive.
        activity.onBackPressed();
        AppStart.settle(activity);
        openFirstConversation(activity);

        assertEquals("Half a tho",
                ((EditText) activity.findViewById(R.id.conversation_edit_text)).getText()
                        .toString());
    }

    /**
     * A phone with a SIM, where the user let the app set exact alarms: a scheduled draft keeps
     * the subscription it is to be sent on.
     */
    private void simAndExactAlarms() {
        // Lets the app schedule exact alarms. It also makes subscription 1, in SIM slot 0, the
        // default SMS subscription for both the SubscriptionManager and SmsManager shadows.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(mApp.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1)
                        .setSimSlotIndex(0).buildSubscriptionInfo());
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);
        ShadowSmsManager.setDefaultSmsSubscriptionId(1);
    }

    @Test
    public void scheduledMessageIsSentWhenItsTimeComes() throws Exception {
        simAndExactAlarms();
        Activity activity = AppStart.launch(null);
        openFirstConversation(activity);
        // The schedule menu item must be visible once a conversation is open on this setup.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_schedule_message)
                .isVisible());
        shadowOf(activity).clickMenuItem(R.id.menu_schedule_message);
        ((EditText) activity.findViewById(R.id.conversation_edit_text)).setText("Happy birthday");
        // The target time is tomorrow at 09:30:00.000 local time. The same hour and minute are
        // entered into the time picker below.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, 1);
        at.set(Calendar.HOUR_OF_DAY, 9);
        at.set(Calendar.MINUTE, 30);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);

        activity.findViewById(R.id.message_scheduler_date).performClick();
        // Clicking the date field opens a DatePickerDialog. Confirming it and idling opens a
        // TimePickerDialog, which then becomes the latest dialog.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH),
                at.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AppStart.settle(activity);
        activity.findViewById(R.id.conversation_send_button).performClick();
        AppStart.settle(activity);
        // Sending a message with a time set starts ScheduledDraftService, which is run here so it
        // sets the alarm.
        runStartedServices(ScheduledDraftService.class);

        final SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(1);
        final ShadowAlarmManager alarms = shadowOf(mApp.getSystemService(AlarmManager.class));
        // The alarm is set from the service's own thread, so the test polls for it.
        waitFor(() -> draftAlarm(alarms) != null);
        // Nothing may be sent before the alarm fires.
        assertNull(shadowOf(smsManager).getLastSentTextMessageParams());
        ShadowAlarmManager.ScheduledAlarm alarm = draftAlarm(alarms);
        // The times are compared in whole minutes. For example, a trigger at 09:30:40 still
        // divides to the same minute index as 09:30:00.000, so only the minute must match.
        assertEquals(at.getTimeInMillis() / 60_000L, alarm.triggerAtTime / 60_000L);

        // Firing the alarm's PendingIntent as the system would makes the receiver start the
        // service again, which is then run.
        alarm.operation.send();
        runStartedServices(ScheduledDraftService.class);

        // The actual send happens on the service thread, so the test polls for it.
        waitFor(() -> shadowOf(smsManager).getLastSentTextMessageParams() != null);
        assertEquals("Happy birthday",
                shadowOf(smsManager).getLastSentTextMessageParams().getText());
        assertEquals(ADDRESS,
                shadowOf(smsManager).getLastSentTextMessageParams().getDestinationAddress());
    }

    @Test
    public void overdueMessageIsSentAndTheNextOneKeepsItsAlarm() throws Exception {
        simAndExactAlarms();
        AppStart.launch(null);
        Apis apis = ApiHolder.getApis();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        Participant friend = new Participant("+46707654321");
        // The first draft goes to another participant on subscription 1 and is due tomorrow. The
        // service is run once so it sets that draft's alarm.
        apis.getDraftsManager().saveScheduledDraft(apis.getConversationManager()
                .reuseOrCreateConversationAndGetThreadId(friend).getId(), null, "Happy birthday",
                Collections.singletonList(friend), new ArrayList<Uri>(),
                NORMAL_PRIORITY, tomorrow.getTimeInMillis(), 1);
        runStartedServices(ScheduledDraftService.class);
        // A message whose time passed while the phone was off.
        Participant me = new Participant(ADDRESS);
        // The second draft is due a minute ago, so it is already overdue when the service handles
        // it.
        apis.getDraftsManager().saveScheduledDraft(apis.getConversationManager()
                .reuseOrCreateConversationAndGetThreadId(me).getId(), null, "Running late",
                Collections.singletonList(me), new ArrayList<Uri>(),
                NORMAL_PRIORITY, System.currentTimeMillis() - 60_000L, 1);
        runStartedServices(ScheduledDraftService.class);
        AppStart.finishBackgroundWork();

        SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(1);
        // The last text sent must be the overdue draft.
        assertEquals("Running late",
                shadowOf(smsManager).getLastSentTextMessageParams().getText());
        // The receiver's alarm must still trigger at exactly tomorrow's time. Handling the overdue
        // draft did not move the future draft's alarm.
        assertEquals(tomorrow.getTimeInMillis(),
                draftAlarm(shadowOf(mApp.getSystemService(AlarmManager.class))).triggerAtTime);
    }
}
