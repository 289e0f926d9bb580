/*
 * Keeps one handler per notification type and creates each handler lazily, on first request.
 * Single-notification types and aggregate types have separate maps and separate factories. Asking
 * a factory for a type outside its own switch throws IllegalArgumentException. A newly created
 * aggregate handler gets the context and has its saved items restored through
 * NotificationPersistenceManager. getActionsToAddItem writes the handler back after every
 * addition.
 */
package com.sonyericsson.conversations.notifications;

import android.content.Context;
import android.net.Uri;

import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.notifications.NotificationManagerApi.NotificationType;

import java.util.HashMap;
import java.util.Map;

public final class NotificationStorage {

    /* package */ final NotificationPersistenceManager mPersistenceManager;
    /**
     * Cache keyed by type. Nothing in this class removes entries, so a cached handler lasts as
     * long as this storage.
     */
    private final Map<NotificationType, SingleNotificationHandlerApi>
            mSingleNotificationHandlerMap = new HashMap<>();
    private final Map<NotificationType, AggregateHandlerApi>
            mAggregateHandlerMap = new HashMap<>();
    private final Context mContext;

    public NotificationStorage(Context context) {
        mContext = context;
        mPersistenceManager = new NotificationPersistenceManager(mContext);
    }

    public final NotificationActionsApi getActionsToAddItem(Uri uri, String messageId,
            ConversationId conversationId, NotificationType notificationType, boolean show,
            boolean withVibration) {
        AggregateHandlerApi aggregateHandlerApi = getAggregateHandler(notificationType);
        NotificationActionsApi actions = aggregateHandlerApi
                .getActionsToAddItem(uri, messageId, conversationId, show, withVibration);
        // Saves right after the handler changes, so the persisted items match the in-memory
        // handler. createAggregateHandler reads them back through restoreHandlerItemsIfPossible.
        mPersistenceManager.saveHandler(notificationType, aggregateHandlerApi);
        return actions;
    }

    private SingleNotificationHandlerApi createSingleNotificationHandler(
            NotificationType notificationType) {
        // SIM_1_FULL and SIM_2_FULL share one class but get separate instances, because the type
        // is passed in and each is cached under its own key.
        switch (notificationType) {
            case SIM_1_FULL:
            case SIM_2_FULL:
                return new SimFullSingleNotificationHandler(mContext, notificationType);
            case SMS_REJECTED_MEMORY_FULL:
                return new SmsRejectedMemoryFullSingleNotificationHandler(mContext);
            case SWITCH_DEFAULT_SMS_APP_REMINDER:
                return new SwitchDefaultAppReminderNotificationHandler(mContext);
            default:
                throw new IllegalArgumentException(
                        "No single notification handler for type = " + notificationType
                                + " specified");
        }
    }

    final SingleNotificationHandlerApi getSingleHandler(NotificationType notificationType) {
        SingleNotificationHandlerApi singleNotificationHandlerApi =
                mSingleNotificationHandlerMap.get(notificationType);
        // For example, the first call for SIM_1_FULL builds a handler and stores it, and later
        // calls return that same instance. A null type finds no entry and then fails in the switch
        // with NullPointerException.
        if (singleNotificationHandlerApi == null) {
            singleNotificationHandlerApi = createSingleNotificationHandler(notificationType);
            mSingleNotificationHandlerMap.put(notificationType, singleNotificationHandlerApi);
        }
        return singleNotificationHandlerApi;
    }

    final AggregateHandlerApi getAggregateHandler(NotificationType notificationType) {
        AggregateHandlerApi aggregateHandlerApi =
                mAggregateHandlerMap.get(notificationType);
        // Same lazy scheme as the single handlers. Creation, and therefore restoring from
        // persistence, happens once per type, and a cached handler is never restored again.
        if (aggregateHandlerApi == null) {
            aggregateHandlerApi = createAggregateHandler(notificationType);
            mAggregateHandlerMap.put(notificationType, aggregateHandlerApi);
        }
        return aggregateHandlerApi;
    }

    private AggregateHandlerApi createAggregateHandler(NotificationType notificationType) {
        AggregateHandlerApi aggregateHandlerApi;
        switch (notificationType) {
            case RECEIVED_MESSAGE:
                aggregateHandlerApi = new ReceivedMessageAggregateHandler();
                break;
            case SENDING_FAILED:
                aggregateHandlerApi = new SendingFailedXmsAggregateHandler();
                break;
            case JOYN_FAILED:
                aggregateHandlerApi = new JoynFailedAggregateHandler();
                break;
            case DELIVERY_FAILED:
                aggregateHandlerApi = new DeliveryFailedAggregateHandler();
                break;
            case DOWNLOAD_FAILED:
                aggregateHandlerApi = new DownloadFailedAggregateHandler();
                break;
            default:
                throw new IllegalArgumentException(
                        "No aggregate handler for type = " + notificationType + " specified");
        }
        // Configuration happens only here, so any handler reached through getAggregateHandler
        // already has its context and restored items.
        aggregateHandlerApi.setContext(mContext);
        mPersistenceManager.restoreHandlerItemsIfPossible(notificationType, aggregateHandlerApi);
        return aggregateHandlerApi;
    }
}
