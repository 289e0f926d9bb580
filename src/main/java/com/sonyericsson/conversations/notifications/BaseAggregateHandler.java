package com.sonyericsson.conversations.notifications;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.sonyericsson.conversations.conversation.ConversationId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the items of one notification type, oldest first, and the ids of the notifications shown
 * for them. Subclasses build the items and the notifications; this class turns every change into
 * the notifications to show and the ids to cancel.
 */
public abstract class BaseAggregateHandler implements AggregateHandlerApi {

    private static final String KEY_ITEMS = "items";
    private static final String KEY_SHOWN_IDS = "shown_ids";
    private static final String KEY_URI = "uri";
    private static final String KEY_TEXT = "text";
    private static final String KEY_CONVERSATION_ID = "conversation_id";
    private static final String KEY_IM_NOTIFICATION = "im_notification";
    private static final String KEY_IS_SILENT = "is_silent";

    protected Context mContext;
    protected final List<NotificationItemApi> mItems = new ArrayList<>();
    /** What each item of mItems was made from, at the same index; saved to restore the items. */
    private final List<Bundle> mItemSources = new ArrayList<>();
    private final Set<Integer> mShownIds = new LinkedHashSet<>();

    protected abstract NotificationManagerApi.NotificationType getType();

    /**
     * @return the item for the message, or null if none can be made
     */
    protected abstract NotificationItemApi createNotificationItem(Uri uri, String text,
            ConversationId conversationId, boolean isSilent);

    /**
     * @return the item for the im notification, or null if the handler takes no such item
     */
    public abstract NotificationItemApi createNotificationItem(ImNotification imNotification,
            boolean isSilent);

    /**
     * @param withTicker true if the newest item should show its ticker
     * @return the notifications to show for the current items
     */
    protected abstract NotificationActionsApi getActionsForUpdatedState(boolean withTicker);

    @Override
    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    public NotificationActionsApi getActionsToAddItem(Uri uri, String text,
            ConversationId conversationId, boolean isSilent, boolean isUpdate) {
        Bundle source = new Bundle();
        source.putParcelable(KEY_URI, uri);
        source.putString(KEY_TEXT, text);
        source.putSerializable(KEY_CONVERSATION_ID, conversationId);
        source.putBoolean(KEY_IS_SILENT, isSilent);
        if (!addItem(source)) {
            return new NotificationActions();
        }
        return getActionsForNewState(!isUpdate);
    }

    @Override
    public NotificationActionsApi getActionsToAddItem(ImNotification imNotification,
            boolean isSilent) {
        Bundle source = new Bundle();
        source.putSerializable(KEY_IM_NOTIFICATION, imNotification);
        source.putBoolean(KEY_IS_SILENT, isSilent);
        if (!addItem(source)) {
            return new NotificationActions();
        }
        return getActionsForNewState(true);
    }

    @Override
    public NotificationActionsApi getActionsToRemoveAllNotifications() {
        mItems.clear();
        mItemSources.clear();
        return getActionsForNewState(false);
    }

    @Override
    public NotificationActionsApi getActionsToRemoveNotificationsForConversation(
            String conversationIdKey) {
        for (int i = mItems.size() - 1; i >= 0; i--) {
            if (mItems.get(i).getConversationIdKey().equals(conversationIdKey)) {
                removeItem(i);
            }
        }
        return getActionsForNewState(false);
    }

    @Override
    public NotificationActionsApi getActionsToRemoveNotificationsForBubbleConversation(
            String conversationIdKey) {
        // The caller applies none of these actions, so the notification of the conversation stays
        // shown while the handler no longer counts it.
        return getActionsToRemoveNotificationsForConversation(conversationIdKey);
    }

    @Override
    public NotificationActionsApi getActionsToRemoveSpecificNotification(String notificationId) {
        boolean removed = false;
        for (int i = mItems.size() - 1; i >= 0; i--) {
            if (mItems.get(i).contains(notificationId)) {
                removeItem(i);
                removed = true;
            }
        }
        return removed ? getActionsForNewState(false) : new NotificationActions();
    }

    @Override
    public NotificationActionsApi getActionsToRemoveSpecificNotification(Uri notificationUri) {
        boolean removed = false;
        for (int i = mItems.size() - 1; i >= 0; i--) {
            if (mItems.get(i).contains(notificationUri)) {
                removeItem(i);
                removed = true;
            }
        }
        return removed ? getActionsForNewState(false) : new NotificationActions();
    }

    @Override
    public Bundle convertToBundle() {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(KEY_ITEMS, new ArrayList<>(mItemSources));
        bundle.putIntegerArrayList(KEY_SHOWN_IDS, new ArrayList<>(mShownIds));
        return bundle;
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        mItems.clear();
        mItemSources.clear();
        mShownIds.clear();
        ArrayList<Bundle> sources = bundle.getParcelableArrayList(KEY_ITEMS);
        if (sources != null) {
            for (Bundle source : sources) {
                source.setClassLoader(getClass().getClassLoader());
                addItem(source);
            }
        }
        ArrayList<Integer> shownIds = bundle.getIntegerArrayList(KEY_SHOWN_IDS);
        if (shownIds != null) {
            mShownIds.addAll(shownIds);
        }
    }

    /**
     * Makes the item from its source and adds it as the newest one.
     *
     * @return false if no item could be made
     */
    private boolean addItem(Bundle source) {
        boolean isSilent = source.getBoolean(KEY_IS_SILENT);
        ImNotification imNotification =
                (ImNotification) source.getSerializable(KEY_IM_NOTIFICATION);
        NotificationItemApi item;
        if (imNotification != null) {
            item = createNotificationItem(imNotification, isSilent);
        } else {
            item = createNotificationItem((Uri) source.getParcelable(KEY_URI),
                    source.getString(KEY_TEXT),
                    (ConversationId) source.getSerializable(KEY_CONVERSATION_ID), isSilent);
        }
        if (item == null) {
            return false;
        }
        mItems.add(item);
        mItemSources.add(source);
        return true;
    }

    private void removeItem(int index) {
        mItems.remove(index);
        mItemSources.remove(index);
    }

    /**
     * Builds the notifications for the current items and cancels those shown before that are no
     * longer part of them.
     */
    private NotificationActionsApi getActionsForNewState(boolean withTicker) {
        NotificationActionsApi actions = getActionsForUpdatedState(withTicker);
        List<Integer> idsToShow = actions.getNotificationIdsToShow();
        for (Integer id : mShownIds) {
            if (!idsToShow.contains(id)) {
                actions.addNotificationIdToCancel(id);
            }
        }
        mShownIds.clear();
        mShownIds.addAll(idsToShow);
        return actions;
    }

    protected final NotificationItemApi getItem(int index) {
        return mItems.get(index);
    }

    protected final int getNumberOfItems() {
        return mItems.size();
    }

    protected final int getNumberOfItems(String conversationIdKey) {
        return getItemsForConversation(conversationIdKey).size();
    }

    protected final int getNumberOfConversations() {
        return getConversationsFromItems().size();
    }

    /**
     * @return the keys of the conversations of the items, in the order they first appear
     */
    protected final Set<String> getConversationsFromItems() {
        Set<String> conversations = new LinkedHashSet<>();
        for (NotificationItemApi item : mItems) {
            conversations.add(item.getConversationIdKey());
        }
        return conversations;
    }

    /**
     * @return the items of the conversation, oldest first
     */
    protected final List<NotificationItemApi> getItemsForConversation(String conversationIdKey) {
        List<NotificationItemApi> items = new ArrayList<>();
        for (NotificationItemApi item : mItems) {
            if (item.getConversationIdKey().equals(conversationIdKey)) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * @return the newest item of each conversation, the conversation with the newest item last
     */
    protected final List<NotificationItemApi> getLastItemsInConversations() {
        List<NotificationItemApi> items = new ArrayList<>();
        Set<String> conversations = new LinkedHashSet<>();
        for (int i = mItems.size() - 1; i >= 0; i--) {
            NotificationItemApi item = mItems.get(i);
            if (conversations.add(item.getConversationIdKey())) {
                items.add(item);
            }
        }
        Collections.reverse(items);
        return items;
    }
}
