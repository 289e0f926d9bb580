/*
 * Turns message, IM and system notification events into platform notify and cancel calls. Each
 * public entry point gets a handler for the type from NotificationStorage and asks it for a
 * NotificationActionsApi listing ids to cancel and ids to show. Aggregate handlers are saved
 * through the storage's persistence manager after each change, and the actions are then applied by
 * updateWhichNotificationsAreShown. The uri and IM adds first refresh the badge, then drop the
 * notification when its conversation is the one currently visible, as tracked by the shared
 * ConversationManager. Channels are created on a background task at construction and again on
 * demand if the messages channel is missing.
 */
package com.sonyericsson.conversations.notifications;

import android.app.NotificationChannel;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.android.mms.MmsConfig;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.conversation.ConversationManager;
import com.sonyericsson.conversations.conversation.GenericConversationId;
import com.sonyericsson.conversations.model.MessageUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.conversation.ImConversationApi;
import com.velnenor.jms.environment.ImEnvironmentApi;
import com.velnenor.jms.message.ImMessageStorageApi;

/**
 * Keeps track of the notification states and issues notifications
 */
public final class NotificationManager implements NotificationManagerApi {

    private final Context mContext;

    private final android.app.NotificationManager mPlatformNotificationManager;

    /**
     * Null when the message storage or conversation API was not supplied, and again after
     * cleanup().
     */
    private JmsNotificationHandler mJmsNotificationHandler;

    private final NotificationStorage mStorage;

    private BadgeController mBadgeController;
    /**
     * Used only for the group-chat mute check. The visibility checks read the ConversationManager
     * from ApiHolder instead.
     */
    private ConversationManager mConversationManager;

    /**
     * Creates a notificationManager.
     *
     * @param context the context
     * @param messageStorageApi messageStorageApi
     * @param conversationApi conversationApi, null if jms not available
     * @param environmentApi environmentApi
     * @param conversationManager conversationManager
     * @param listener the proxy handed to the jms notification handler
     */
    public NotificationManager(Context context,
            ImMessageStorageApi messageStorageApi,
            ImConversationApi conversationApi,
            ImEnvironmentApi environmentApi,
            ConversationManager conversationManager,
            NotificationService.NotificationManagerProxy listener) {
        // Keeps the application context rather than the caller's, so this long-lived manager does
        // not hold a shorter-lived component.
        mContext = context.getApplicationContext();
        mPlatformNotificationManager = (android.app.NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        mStorage = new NotificationStorage(mContext);
        // The JMS handler needs both APIs. environmentApi is passed through without a check.
        if (messageStorageApi != null && conversationApi != null) {
            mJmsNotificationHandler = new JmsNotificationHandler(messageStorageApi, conversationApi, environmentApi, listener);
        }
        // Channel creation runs off the calling thread, so it may not be done before the first
        // notification. updateWhichNotificationsAreShown covers that by creating the channels
        // itself when the messages channel is absent.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                initNotificationChannel();
            }
        });
        mBadgeController = new BadgeController(mContext);
        mConversationManager = conversationManager;
    }

    /**
     * Registers a low-importance default channel and a messages channel. The messages channel
     * takes its importance, lights and vibration from MmsConfig: IMPORTANCE_HIGH when
     * notifications are enabled, otherwise IMPORTANCE_NONE, which blocks the channel.
     */
    private void initNotificationChannel() {
        final String conversationChannelName = mContext.getString(R.string.conversation_strings_miscellaneous_notification_channel_name);
        NotificationChannel channel = new NotificationChannel(
                "conversation_default_channel",
                conversationChannelName,
                android.app.NotificationManager.IMPORTANCE_LOW);
        mPlatformNotificationManager.createNotificationChannel(channel);

        final String channelName = mContext.getString(R.string.conversation_strings_notification_channel_name);
        channel = new NotificationChannel(
                "conversation_messages_channel",
                channelName,
                MmsConfig.isNotificationEnabled()?
                    android.app.NotificationManager.IMPORTANCE_HIGH:
                        android.app.NotificationManager.IMPORTANCE_NONE);
        channel.enableLights(MmsConfig.isNotificationLedEnabled());
        channel.setLightColor(Color.WHITE);
        channel.enableVibration(MmsConfig.isNotificationVibrateEnabled());
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String sound = MmsConfig.getTranslatedNotificationSound(mContext);
        // Uses the default notification tone unless the configured sound can be accessed.
        if (NotificationUtil.soundFileAccessible(mContext, sound)) {
            soundUri = Uri.parse(sound);
        }
        // Android applies importance, sound, lights and vibration only when a channel id is first
        // created. Calling this again for an existing channel does not carry later MmsConfig
        // changes into those settings.
        channel.setSound(soundUri, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        mPlatformNotificationManager.createNotificationChannel(channel);
    }

    /**
     * Cleans up and releases the jms notification handler.
     */
    public void cleanup() {
        // Nulling the field makes a second call a no-op.
        if (mJmsNotificationHandler != null) {
            mJmsNotificationHandler.cleanup();
            mJmsNotificationHandler = null;
        }
    }

    @Override
    public void add(NotificationType type) {
        if (LogUtil.DEBUG_LOG) {
            LogUtil.log("type: ")
                    .add(type)
                    .flushAsDebug();
        }
        // Non-aggregate path: the single handler for the type decides what to show or cancel, and
        // nothing is persisted here.
        NotificationActionsApi actions = mStorage.getSingleHandler(type).getActionsToAddItem();
        updateWhichNotificationsAreShown(actions);
    }

    @Override
    public void add(NotificationType type, Bundle notificationBundle) {
        if (LogUtil.DEBUG_LOG) {
            LogUtil.log("with bundle, type: ")
                    .add(type)
                    .flushAsDebug();
        }
        // notificationBundle is never read. A null actions result means there is nothing to apply.
        NotificationActionsApi actions = mStorage.getSingleHandler(type).getActionsToAddItem();
        if (actions != null) {
            updateWhichNotificationsAreShown(actions);
        }
    }

    @Override
    public void add(Uri uri, NotificationType type, boolean isSilent) {
        if (LogUtil.DEBUG_LOG) {
            LogUtil.log("uri: ")
                    .add(uri)
                    .add(", type: ")
                    .add(type)
                    .add(", isSilent: ")
                    .add(isSilent)
                    .flushAsDebug();
        }
        // The thread id is derived from the message uri. It drives both the visibility check and
        // the thread-only ConversationId.
        long threadId = MessageUtil.getThreadId(mContext, uri);
        // The badge is refreshed before the visibility check, so it counts the new message even
        // when no notification is posted.
        mBadgeController.updateIcon();
        if (!shouldShowNotification(threadId)) {
            return;
        }
        ConversationId conversationId = GenericConversationId.fromThreadIdOnly(threadId);
        NotificationActionsApi actions
                = mStorage.getActionsToAddItem(uri, null, conversationId, type, isSilent, false);
        updateWhichNotificationsAreShown(actions);
    }

    @Override
    public void add(Uri uri, String content, ConversationId conversationId, NotificationType type) {
        if (LogUtil.DEBUG_LOG) {
            LogUtil.log("Message: ")
                    .add(content)
                    .add(", type: ")
                    .add(type)
                    .add(", isSilent: ")
                    .add(true)
                    .flushAsDebug();
        }
        mBadgeController.updateIcon();
        if (!shouldShowNotification(conversationId.getThreadId())) {
            return;
        }
        NotificationActionsApi actions
                = mStorage.getActionsToAddItem(uri, content, conversationId, type, true, true);

        updateWhichNotificationsAreShown(actions);
    }

    @Override
    public void add(ImNotification imNotification, NotificationType type, boolean mute) {
        if (LogUtil.DEBUG_LOG) {
            LogUtil.log("itemId: ")
                    .add(imNotification.getItemId())
                    .add(", imConversationId: ")
                    .add(imNotification.getImConversationId())
                    .add(", type: ")
                    .add(type)
                    .add(", isSilent: ")
                    .add(mute)
                    .flushAsDebug();
        }
        mBadgeController.updateIcon();

        ImConversationId conversationId = imNotification.getImConversationId();
        // Starts as true and can be switched off by the group mute check or by the visibility
        // check.
        boolean shouldShowNotification = true;
        // If it is a group chat, also take in account the personal mute status.
        if (conversationId.isGroupId()) {
            ConversationId id = GenericConversationId.fromImConversationIdOnly(conversationId);
            shouldShowNotification &= !mConversationManager.isGroupChatMuted(id);
        }

        // No notification for the conversation currently viewed
        if (shouldShowNotification) {
            ConversationManager conversationManager = ApiHolder.getApis().getConversationManager();
            if (conversationManager.mConversationVisibility) {
                ConversationId lastOpenedId = conversationManager.mLastOpenedConversationId;
                // The last opened conversation may have no IM id, for example a plain SMS thread.
                // In that case it cannot match and the notification stays.
                if (lastOpenedId.getImConversationId() != null
                        && lastOpenedId.getImConversationId().equals(conversationId)) {
                    shouldShowNotification = false;
                }
            }
        }
        if (!shouldShowNotification) {
            return;
        }
        // Saved right after the handler takes the new item, so the stored state already includes
        // it before the platform is updated.
        AggregateHandlerApi handler = mStorage.getAggregateHandler(type);
        NotificationActionsApi actions = handler.getActionsToAddItem(imNotification, mute);
        mStorage.mPersistenceManager.saveHandler(type, handler);
        updateWhichNotificationsAreShown(actions);
    }

    @Override
    public void removeAllNotificationsOfType(NotificationType type) {
        if (LogUtil.DEBUG_LOG) {
            LogUtil.log("type: ")
                    .add(type)
                    .flushAsDebug();
        }

        NotificationActionsApi actions;
        // Only aggregate handlers keep persisted state, so only they are saved after clearing.
        if (type.isAggregate()) {
            AggregateHandlerApi handler = mStorage.getAggregateHandler(type);
            actions = handler.getActionsToRemoveAllNotifications();
            mStorage.mPersistenceManager.saveHandler(type, handler);
        } else {
            actions = mStorage.getSingleHandler(type).getActionsToRemoveNotification();
        }
        updateWhichNotificationsAreShown(actions);
    }

    @Override
    public void removeNotificationsForConversation(String conversationIdKey) {
        if (LogUtil.DEBUG_LOG) {
            LogUtil.log("conversationIdKey: ")
                    .add(conversationIdKey)
                    .flushAsDebug();
        }
        // Every aggregate type is checked because one conversation can appear in several. For
        // example, an entry in both RECEIVED_MESSAGE and SENDING_FAILED has both handlers' cancel
        // and show ids merged, then applied in a single pass.
        NotificationActions actions = new NotificationActions();
        NotificationType[] types = NotificationType.values();
        for (NotificationType type : types) {
            if (type.isAggregate()) {
                AggregateHandlerApi handler = mStorage.getAggregateHandler(type);
                NotificationActionsApi actionsToMerge
                        = handler.getActionsToRemoveNotificationsForConversation(conversationIdKey);
                actions.merge(actionsToMerge);
                mStorage.mPersistenceManager.saveHandler(type, handler);
            }
        }
        updateWhichNotificationsAreShown(actions);
    }

    @Override
    public void removeNotificationsForBubbleConversation(String conversationIdKey) {
        if (LogUtil.DEBUG_LOG) {
            LogUtil.log("conversationIdKey: ")
                    .add(conversationIdKey)
                    .flushAsDebug();
        }
        // Follows the same per-type loop as the other removals, but the platform is never called.
        NotificationActionsApi actions = new NotificationActions();
        NotificationType[] types = NotificationType.values();
        for (NotificationType type : types) {
            if (type.isAggregate()) {
                AggregateHandlerApi handler = mStorage.getAggregateHandler(type);
                // Only the stored state is updated; shown notifications are left as they are
                handler.getActionsToRemoveNotificationsForBubbleConversation(conversationIdKey);
                // Each aggregate handler is saved even when it held nothing for this key.
                mStorage.mPersistenceManager.saveHandler(type, handler);
            }
        }
    }

    @Override
    public void removeSpecificNotification(String notificationId) {
        if (LogUtil.DEBUG_LOG) {
            LogUtil.log("messageId: ")
                    .add(notificationId)
                    .flushAsDebug();
        }
        // The notification id is checked against every aggregate type, with the results merged and
        // applied once.
        NotificationActions actions = new NotificationActions();
        NotificationType[] types = NotificationType.values();
        for (NotificationType type : types) {
            if (type.isAggregate()) {
                AggregateHandlerApi handler = mStorage.getAggregateHandler(type);
                NotificationActionsApi actionsToMerge
                        = handler.getActionsToRemoveSpecificNotification(notificationId);
                actions.merge(actionsToMerge);
                mStorage.mPersistenceManager.saveHandler(type, handler);
            }
        }
        updateWhichNotificationsAreShown(actions);
    }

    @Override
    public void removeSpecificNotification(Uri uri) {
        if (LogUtil.DEBUG_LOG) {
            LogUtil.log("uri: ")
                    .add(uri)
                    .flushAsDebug();
        }
        // Same per-type merge as the id overload, matching stored items by uri.
        NotificationActions actions = new NotificationActions();
        NotificationType[] types = NotificationType.values();
        for (NotificationType type : types) {
            if (type.isAggregate()) {
                AggregateHandlerApi handler = mStorage.getAggregateHandler(type);
                NotificationActionsApi actionsToMerge = handler.getActionsToRemoveSpecificNotification(uri);
                actions.merge(actionsToMerge);
                mStorage.mPersistenceManager.saveHandler(type, handler);
            }
        }
        updateWhichNotificationsAreShown(actions);
    }

    /**
     * Updates the badge icon. Call this method when the counter is changed, e.g. when message is
     * received or read.
     */
    @Override
    public void updateBadgeIcon() {
        if (LogUtil.DEBUG_LOG) {
            LogUtil.d("enter");
        }
        mBadgeController.updateIcon();
    }

    /**
     * Sends the notifications to the OS.
     *
     * @param actions contains all the ids of the notifications
     */
    private void updateWhichNotificationsAreShown(final NotificationActionsApi actions) {
        // Also covers the case where the async channel setup has not finished yet.
        if (mPlatformNotificationManager.getNotificationChannel(
                "conversation_messages_channel") ==  null) {
            // If channel does not exist - create it!
            initNotificationChannel();
        }
        // Cancels run before shows. An id in both lists, say 5, is cancelled and then posted
        // again, so it ends up shown.
        for (Integer id : actions.getNotificationIdsToCancel()) {
            if (LogUtil.DEBUG_LOG) {
                LogUtil.log("cancel id: ")
                        .add(id)
                        .flushAsDebug();
            }
            mPlatformNotificationManager.cancel(id);
        }
        for (Integer id : actions.getNotificationIdsToShow()) {
            if (LogUtil.DEBUG_LOG) {
                LogUtil.log("notify id: ")
                        .add(id)
                        .flushAsDebug();
            }
            // The Notification for each id comes from the same actions object that listed it.
            mPlatformNotificationManager.notify(id, actions.getNotificationToShowFromId(id));
        }
    }

    /**
     * Check whether a new notification should be generated or not. If the provided thread is the
     * one being viewed by the user. It should give false.
     *
     * @param threadId the thread that a notification may be created for.
     * @return true create a notification for the given threadId
     */
    private static boolean shouldShowNotification(long threadId) {
        // Returns true when no conversation is visible. Otherwise it compares thread ids: with
        // thread 12 open, a message in thread 12 gives false and one in thread 13 gives true.
        ConversationManager conversationManager = ApiHolder.getApis()
                .getConversationManager();
        if (!conversationManager.mConversationVisibility) {
            return true;
        }
        return threadId != conversationManager.mLastOpenedConversationId.getThreadId();
    }

}
