/*
 * Checks two notifications that are not about messages: a full SIM and the reminder to become the
 * default SMS app. Each test starts the app with AppStart.prepare, causes the notification, runs
 * the started services, and checks the one notification's title and the Intent saved in its
 * content PendingIntent.
 */
package com.sonyericsson.conversations.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.role.RoleManager;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.AppStart;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.SimMessagesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SingleNotificationsTest {

    @Test
    public void simFullIsNotifiedAndOpensTheSimMessages() throws Exception {
        Application app = AppStart.prepare();

        // Adds the notification through the app's notification proxy, by type, for the first SIM.
        ApiHolder.getApis().getNotificationManagerProxy()
                .add(NotificationManagerApi.NotificationType.SIM_1_FULL);
        StartedServices.run();

        List<Notification> shown = ReceivedMessageNotificationTest.notifications(app);
        assertEquals(1, shown.size());
        assertEquals(app.getString(R.string.conversation_strings_notification_title_sim_full_txt),
                NotificationCompat.getContentTitle(shown.get(0)).toString());
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(SimMessagesActivity.class.getName(), open.getComponent().getClassName());
        // The first SIM is opened as slot 0; the default of -1 would show the extra is missing.
        assertEquals(0, open.getIntExtra("slot", -1));
    }

    @Test
    public void appThatIsNotTheDefaultSmsAppRemindsTheUser() throws Exception {
        Application app = AppStart.prepare();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

        // The reminder the app set when it started, two days later.
        alarms.getNextScheduledAlarm().operation.send();
        StartedServices.run();

        List<Notification> shown = ReceivedMessageNotificationTest.notifications(app);
        assertEquals(1, shown.size());
        assertEquals(app.getString(
                R.string.conversation_strings_notification_title_switch_default_app_reminder_txt),
                NotificationCompat.getContentTitle(shown.get(0)).toString());
        // The content intent asks the user for the SMS role.
        assertEquals(RoleManager.ACTION_REQUEST_ROLE,
                shadowOf(shown.get(0).contentIntent).getSavedIntent().getAction());
    }
}
