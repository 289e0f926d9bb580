/*
 * Moves notification requests off the caller's thread. NotificationManagerProxy turns each
 * NotificationManagerApi call into an explicit Intent aimed at this service. The Intent's action
 * string names the operation and its extras carry the arguments; the proxy then starts the
 * service. IntentService runs onHandleIntent on its worker thread, one intent at a time. That
 * method reads the action, pulls the same extras back out under the same keys, and repeats the
 * call on the notification manager that ApiHolder returns. The action and extra-key constants are
 * the contract between the two halves, so a key or extra type changed on one side must be matched
 * on the other.
 */
package com.sonyericsson.conversations.notifications;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.notifications.NotificationManagerApi.NotificationType;
import com.velnenor.conversations.debug.LogUtil;

public class NotificationService extends IntentService {

    /**
     * Used only as the worker-thread name passed to the IntentService constructor, not as an
     * intent key.
     */
    private static final String NOTIFICATION_TYPE = "NotificationService";

    /**
     * Each extra must be read in onHandleIntent with the same key and the same getter type the
     * proxy wrote it with. For example, EXTRA_URI is put as a Uri and read back through
     * getParcelableExtra.
     */
    private static final String EXTRA_NOTIFICATION_TYPE = "EXTRA_NOTIFICATION_TYPE";
    /* package */ static final String EXTRA_CONVERSATION_ID_KEY = "EXTRA_CONVERSATION_ID_KEY";
    /* package */ static final String EXTRA_IS_SILENT = "EXTRA_IS_SILENT";
    /* package */ static final String EXTRA_URI = "EXTRA_URI";
    private static final String EXTRA_BUNDLE = "EXTRA_BUNDLE";
    private static final String EXTRA_IM_NOTIFICATION = "EXTRA_IM_NOTIFICATION";
    private static final String EXTRA_MESSAGE_ID = "EXTRA_MESSAGE_ID";
    private static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    private static final String EXTRA_CONVERSATION_ID = "EXTRA_CONVERSATION_ID";

    /**
     * Each action selects one case of the switch in onHandleIntent, and each proxy method sets
     * exactly one action.
     */
    private static final String ACTION_ADD_NOTIFICATION_TYPE = "ACTION_ADD_NOTIFICATION_TYPE";
    private static final String ACTION_ADD_NOTIFICATION_BUNDLE = "ACTION_ADD_NOTIFICATION_BUNDLE";
    private static final String ACTION_ADD_NOTIFICATION_URI = "ACTION_ADD_NOTIFICATION_URI";
    private static final String ACTION_ADD_NOTIFICATION_MESSAGE = "ACTION_ADD_NOTIFICATION_MESSAGE";
    private static final String ACTION_ADD_NOTIFICATION_IM_NOTIFICATION = "ACTION_ADD_NOTIFICATION_IM_NOTIFICATION";
    private static final String ACTION_REMOVE_ALL_NOTIFICATIONS_OF_TYPE = "ACTION_REMOVE_ALL_NOTIFICATIONS_OF_TYPE";
    /* package */ static final String
            ACTION_REMOVE_NOTIFICATIONS_FOR_CONVERSATION = "ACTION_REMOVE_NOTIFICATIONS_FOR_CONVERSATION";
    /* package */ static final String
            ACTION_REMOVE_NOTIFICATIONS_FOR_BUBBLE_CONVERSATION = "ACTION_REMOVE_NOTIFICATIONS_FOR_BUBBLE_CONVERSATION";
    /* package */ static final String
            ACTION_REMOVE_SPECIFIC_NOTIFICATION_URI = "ACTION_REMOVE_SPECIFIC_NOTIFICATION_URI";
    private static final String
            ACTION_REMOVE_SPECIFIC_NOTIFICATION_MESSAGE_ID = "ACTION_REMOVE_SPECIFIC_NOTIFICATION_MESSAGE_ID";
    /* package */ static final String ACTION_UPDATE_BADGE_ICON = "ACTION_UPDATE_BADGE_ICON";

    @Override
    protected void onHandleIntent(final Intent intent) {

        // A null intent and an intent without an action are both ignored. This guard also keeps
        // the switch on a String from throwing NullPointerException on a null action.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        final String action = intent.getAction();
        // Looked up again for every intent rather than cached in a field, so each request goes to
        // whatever ApiHolder returns at handling time.
        final NotificationManagerApi monitor = ApiHolder.getApis().getNotificationManager();

        switch (action) {
            case ACTION_ADD_NOTIFICATION_TYPE:
                // The cast matches the proxy's putExtra of a NotificationType. A missing extra
                // gives null, which is passed on as is.
                NotificationType type = (NotificationType) intent
                        .getSerializableExtra(EXTRA_NOTIFICATION_TYPE);

                monitor.add(type);
                break;

            case ACTION_ADD_NOTIFICATION_BUNDLE:
                Bundle bundle = intent.getBundleExtra(EXTRA_BUNDLE);
                // The locals type, data, isSilent and conversationId are declared in earlier cases
                // and reused here, because all cases share one switch scope. Each case assigns
                // them before use.
                type = (NotificationType) intent.getSerializableExtra(EXTRA_NOTIFICATION_TYPE);

                monitor.add(type, bundle);
                break;

            case ACTION_ADD_NOTIFICATION_URI:
                Uri data = intent.getParcelableExtra(EXTRA_URI);
                type = (NotificationType) intent.getSerializableExtra(EXTRA_NOTIFICATION_TYPE);
                // A missing flag defaults to false, which means the notification is not silent.
                boolean isSilent = intent.getBooleanExtra(EXTRA_IS_SILENT, false);

                monitor.add(data, type, isSilent);
                break;

            case ACTION_ADD_NOTIFICATION_MESSAGE:
                data = intent.getParcelableExtra(EXTRA_URI);
                type = (NotificationType) intent.getSerializableExtra(EXTRA_NOTIFICATION_TYPE);

                // EXTRA_MESSAGE holds the message id string that the proxy's four-argument add put
                // there. EXTRA_CONVERSATION_ID holds a ConversationId object, unlike the String
                // under EXTRA_CONVERSATION_ID_KEY.
                monitor.add(data, intent.getStringExtra(EXTRA_MESSAGE),
                        (ConversationId) intent.getSerializableExtra(EXTRA_CONVERSATION_ID), type);
                break;

            case ACTION_ADD_NOTIFICATION_IM_NOTIFICATION:
                // Read back as a Serializable, mirroring how the proxy put it.
                ImNotification imNotification =
                        (ImNotification) intent.getSerializableExtra(EXTRA_IM_NOTIFICATION);
                type = (NotificationType) intent.getSerializableExtra(EXTRA_NOTIFICATION_TYPE);
                isSilent = intent.getBooleanExtra(EXTRA_IS_SILENT, false);

                monitor.add(imNotification, type, isSilent);
                break;

            case ACTION_REMOVE_ALL_NOTIFICATIONS_OF_TYPE:
                type = (NotificationType) intent.getSerializableExtra(EXTRA_NOTIFICATION_TYPE);

                monitor.removeAllNotificationsOfType(type);
                break;

            case ACTION_REMOVE_NOTIFICATIONS_FOR_CONVERSATION:
                // Conversation removals carry a plain String id under EXTRA_CONVERSATION_ID_KEY.
                // The bubble case uses the same key, and only the action tells the two apart.
                String conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID_KEY);

                monitor.removeNotificationsForConversation(conversationId);
                break;

            case ACTION_REMOVE_NOTIFICATIONS_FOR_BUBBLE_CONVERSATION:
                conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID_KEY);

                monitor.removeNotificationsForBubbleConversation(conversationId);
                break;

            // The two removeSpecificNotification overloads are told apart by action: the Uri form
            // uses EXTRA_URI and the String form uses EXTRA_MESSAGE_ID.
            case ACTION_REMOVE_SPECIFIC_NOTIFICATION_URI:
                data = intent.getParcelableExtra(EXTRA_URI);

                monitor.removeSpecificNotification(data);
                break;

            case ACTION_REMOVE_SPECIFIC_NOTIFICATION_MESSAGE_ID:
                String messageId = intent.getStringExtra(EXTRA_MESSAGE_ID);

                monitor.removeSpecificNotification(messageId);
                break;

            case ACTION_UPDATE_BADGE_ICON:
                // This action carries no extras.
                monitor.updateBadgeIcon();
                break;

            default:
                // Unknown actions raise no exception. They are logged only when debug logging is
                // on and are otherwise dropped silently.
                if (LogUtil.DEBUG_LOG) {
                    LogUtil.log("type: ").add("Received intent with no specified action")
                            .flushAsDebug();
                }
                break;
        }
    }

    public NotificationService() {
        // IntentService needs a name for its worker thread.
        super(NOTIFICATION_TYPE);
    }

    /**
     * Proxy for the {@link NotificationManagerApi}.
     * <p>
     * This will call on the {@link NotificationManager} by starting a service which will forward
     * all the information to the NotificationManager on its own worker thread.
     */
    public static final class NotificationManagerProxy implements NotificationManagerApi {
        /**
         * Holds the application context rather than the caller's context, so a proxy built from an
         * Activity does not keep that Activity reachable.
         */
        private final Context mApplicationContext;

        public NotificationManagerProxy(final Context ctx) {
            mApplicationContext = ctx.getApplicationContext();
        }

        /**
         * Builds a fresh explicit intent for every call by naming NotificationService directly, so
         * delivery does not depend on intent filters.
         */
        private Intent getGenericIntent() {
            Intent i = new Intent();
            i.setClass(mApplicationContext, NotificationService.class);
            return i;
        }

        @Override
        public final synchronized void add(final NotificationType type) {
            Intent i = getGenericIntent();
            i.setAction(ACTION_ADD_NOTIFICATION_TYPE);
            i.putExtra(EXTRA_NOTIFICATION_TYPE, type);

            // The service handles intents one at a time in the order they arrive, so calls made
            // from one thread keep their order.
            mApplicationContext.startService(i);
        }

        @Override
        public final synchronized void add(final NotificationType type, final Bundle b) {
            Intent i = getGenericIntent();
            i.setAction(ACTION_ADD_NOTIFICATION_BUNDLE);
            i.putExtra(EXTRA_NOTIFICATION_TYPE, type);
            // The Bundle goes in as a Bundle extra and is read back with getBundleExtra.
            i.putExtra(EXTRA_BUNDLE, b);

            mApplicationContext.startService(i);
        }

        @Override
        public final synchronized void add(final Uri data, final NotificationType type,
                boolean isSilent) {
            Intent i = getGenericIntent();
            i.setAction(ACTION_ADD_NOTIFICATION_URI);
            i.putExtra(EXTRA_URI, data);
            i.putExtra(EXTRA_NOTIFICATION_TYPE, type);
            i.putExtra(EXTRA_IS_SILENT, isSilent);

            mApplicationContext.startService(i);
        }

        @Override
        public final synchronized void add(ImNotification imNotification, NotificationType type,
                boolean isSilent) {
            Intent i = getGenericIntent();
            i.setAction(ACTION_ADD_NOTIFICATION_IM_NOTIFICATION);
            i.putExtra(EXTRA_IM_NOTIFICATION, imNotification);
            i.putExtra(EXTRA_NOTIFICATION_TYPE, type);
            i.putExtra(EXTRA_IS_SILENT, isSilent);

            mApplicationContext.startService(i);
        }

        @Override
        public final synchronized void add(Uri data, String messageId,
                ConversationId conversationId, NotificationType type) {
            Intent i = getGenericIntent();
            i.setAction(ACTION_ADD_NOTIFICATION_MESSAGE);
            i.putExtra(EXTRA_URI, data);
            // The messageId is stored under EXTRA_MESSAGE. The service passes it as the second
            // argument of the matching add call.
            i.putExtra(EXTRA_MESSAGE, messageId);
            i.putExtra(EXTRA_CONVERSATION_ID, conversationId);
            i.putExtra(EXTRA_NOTIFICATION_TYPE, type);

            mApplicationContext.startService(i);
        }

        @Override
        public final synchronized void removeAllNotificationsOfType(final NotificationType type) {
            Intent i = getGenericIntent();
            i.setAction(ACTION_REMOVE_ALL_NOTIFICATIONS_OF_TYPE);
            i.putExtra(EXTRA_NOTIFICATION_TYPE, type);

            mApplicationContext.startService(i);
        }

        @Override
        public final synchronized void removeNotificationsForConversation
                (final String conversationId) {
            Intent i = getGenericIntent();
            i.setAction(ACTION_REMOVE_NOTIFICATIONS_FOR_CONVERSATION);
            // The same key is used by the bubble removal below; the action set just above is what
            // separates the two.
            i.putExtra(EXTRA_CONVERSATION_ID_KEY, conversationId);

            mApplicationContext.startService(i);
        }

        @Override
        public final synchronized void removeNotificationsForBubbleConversation
                (final String conversationId) {
            Intent i = getGenericIntent();
            i.setAction(ACTION_REMOVE_NOTIFICATIONS_FOR_BUBBLE_CONVERSATION);
            i.putExtra(EXTRA_CONVERSATION_ID_KEY, conversationId);

            mApplicationContext.startService(i);
        }

        @Override
        public final synchronized void removeSpecificNotification(final String mid) {
            Intent i = getGenericIntent();
            i.setAction(ACTION_REMOVE_SPECIFIC_NOTIFICATION_MESSAGE_ID);
            i.putExtra(EXTRA_MESSAGE_ID, mid);

            mApplicationContext.startService(i);
        }

        @Override
        public final synchronized void removeSpecificNotification(final Uri data) {
            Intent i = getGenericIntent();
            i.setAction(ACTION_REMOVE_SPECIFIC_NOTIFICATION_URI);
            i.putExtra(EXTRA_URI, data);

            mApplicationContext.startService(i);
        }

        @Override
        public final synchronized void updateBadgeIcon() {
            Intent i = getGenericIntent();
            // No extras are needed; the action alone triggers updateBadgeIcon.
            i.setAction(ACTION_UPDATE_BADGE_ICON);

            mApplicationContext.startService(i);
        }
    }
}
