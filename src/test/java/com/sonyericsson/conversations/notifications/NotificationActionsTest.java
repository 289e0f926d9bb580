/*
 * Checks the two actions on a received SMS's notification. Mark as read clears the unread flag and
 * removes the notification. Reply sends the typed text to the sender, marks the thread read and
 * keeps the notification with the reply added. Each test receives one SMS, finds the action by its
 * title string, sends its PendingIntent and then runs the services the app starts.
 */
package com.sonyericsson.conversations.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.RemoteInput;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsManager;

import androidx.core.app.NotificationCompat;

import com.sonyericsson.conversations.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationActionsTest {

    @Test
    public void markAsReadActionMarksTheThreadReadAndRemovesTheNotification() throws Exception {
        Application app = ReceivedMessageNotificationTest.start();
        ReceivedMessageNotificationTest.receiveSms(app, "+46701234567", "Hello there");
        Notification notification = ReceivedMessageNotificationTest.notifications(app).get(0);

        // Sending the intent does what a tap on the action does; the service it starts does the
        // work, so the started services must run before the checks.
        action(app, notification, R.string.conversation_strings_notification_mark_as_read_txt)
                .actionIntent.send();
        StartedServices.run();

        assertEquals(0, unreadCount(app));
        assertEquals(0, ReceivedMessageNotificationTest.notifications(app).size());
    }

    @Test
    public void replyActionSendsTheReplyAndMarksTheThreadRead() throws Exception {
        Application app = ReceivedMessageNotificationTest.start();
        ReceivedMessageNotificationTest.receiveSms(app, "+46701234567", "Hello there");
        Notification notification = ReceivedMessageNotificationTest.notifications(app).get(0);

        NotificationCompat.Action reply =
                action(app, notification, R.string.conversations_strings_action_reply_txt);
        Intent typed = new Intent();
        Bundle results = new Bundle();
        // The text goes under the result key of the action's own RemoteInput, the key the app
        // reads the reply from.
        results.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "On my way");
        // Puts the results into the intent in the form the system uses for a typed reply.
        RemoteInput.addResultsToIntent(new RemoteInput[] {
                new RemoteInput.Builder(reply.getRemoteInputs()[0].getResultKey()).build() },
                typed, results);
        // The typed intent is filled into the action's intent when sent, so the app receives the
        // RemoteInput results.
        reply.actionIntent.send(app, 0, typed);
        StartedServices.run();

        // The shadow SmsManager of the default subscription records the last text sent, which here
        // is the reply.
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getSmsManagerForSubscriptionId(
                SmsManager.getDefaultSmsSubscriptionId())).getLastSentTextMessageParams();
        assertEquals("+46701234567", sent.getDestinationAddress());
        assertEquals("On my way", sent.getText());
        assertEquals(0, unreadCount(app));
        // The notification stays, with the reply under the received message.
        Notification updated = ReceivedMessageNotificationTest.notifications(app).get(0);
        // Two messages: the received SMS and the reply.
        assertTrue(NotificationCompat.MessagingStyle
                .extractMessagingStyleFromNotification(updated).getMessages().size() == 2);
    }

    private static NotificationCompat.Action action(Application app, Notification notification,
            int titleId) {
        String title = app.getString(titleId);
        for (int i = 0; i < NotificationCompat.getActionCount(notification); i++) {
            NotificationCompat.Action action = NotificationCompat.getAction(notification, i);
            if (title.contentEquals(action.title)) {
                return action;
            }
        }
        // Failing with the title names the missing action, instead of a null pointer later on.
        throw new AssertionError("no action " + title);
    }

    private static int unreadCount(Application app) {
        // Counts inbox SMS whose read flag is 0.
        try (Cursor cursor = app.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                null, Telephony.Sms.READ + " = ?", new String[] { "0" }, null)) {
            return cursor.getCount();
        }
    }
}
