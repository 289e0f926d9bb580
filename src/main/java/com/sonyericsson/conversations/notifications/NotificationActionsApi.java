package com.sonyericsson.conversations.notifications;

import android.app.Notification;

import java.util.List;

/**
 * Used to keep track of notification actions. The actions can later be executed.
 */
public interface NotificationActionsApi {

    /**
     * Gets notification ids to be canceled on the {@link NotificationManagerCompat}.
     *
     * @return the mIdsToCancel
     */
    List<Integer> getNotificationIdsToCancel();

    /**
     * Gets notification ids to be shown on the {@link NotificationManagerCompat}.
     *
     * @return the mIdsToShow
     */
    List<Integer> getNotificationIdsToShow();

    /**
     * Gets a {@link Notification} to be shown on the {@link NotificationManagerCompat}.
     *
     * @param id the id for the Notification to fetch (related also to the
     *            {@link #getNotificationIdsToShow()})
     * @return the mNotifications for the wanted id, or null if id does not match one out of the
     *         {@link #getNotificationIdsToShow()}
     */
    Notification getNotificationToShowFromId(int id);

    /**
     * Adds a notification id to be cancelled.
     *
     * @param id notification id to be cancelled in the {@link NotificationManagerCompat}.
     */
    void addNotificationIdToCancel(int id);

    /**
     * Adds a {@link Notification} to be shown into the mNotifications container.
     *
     * @param notification notification to be shown
     * @param id the id for the notification, used when matching a specific notification with the
     *            {@link #getNotificationIdsToShow()}
     */
    void addNotificationToShow(Notification notification, int id);

    /**
     * Merges actions from another NotificationAction instance.
     *
     * @param notificationActions the external notification actions to be merged.
     */
    void merge(NotificationActionsApi notificationActions);
}
