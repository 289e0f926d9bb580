/*
 * Accumulates pending notification work: ids to cancel, and notifications to show. Notifications
 * to show are stored both as an ordered id list and in a SparseArray keyed by id, so a caller can
 * walk getNotificationIdsToShow and fetch each notification by its id. merge appends another
 * instance's pending work to this one.
 */
package com.sonyericsson.conversations.notifications;

import android.app.Notification;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation for {@link NotificationActionsApi}.
 */
public final class NotificationActions implements NotificationActionsApi {

    private List<Integer> mIdsToCancel = new ArrayList<Integer>();

    private List<Integer> mIdsToShow = new ArrayList<Integer>();

    private SparseArray<Notification> mNotifications = new SparseArray<Notification>();

    /**
     * Returns the live list, so changes made by a caller alter this instance's pending work.
     */
    public List<Integer> getNotificationIdsToCancel() {
        return mIdsToCancel;
    }

    public List<Integer> getNotificationIdsToShow() {
        return mIdsToShow;
    }

    public Notification getNotificationToShowFromId(int id) {
        return mNotifications.get(id);
    }

    public void addNotificationIdToCancel(int id) {
        mIdsToCancel.add(id);
    }

    public void addNotificationToShow(Notification notification, int id) {
        mIdsToShow.add(id);
        // Adding the same id twice lists it twice, while the map keeps only the last notification.
        mNotifications.put(id, notification);
    }

    public void merge(NotificationActionsApi api) {
        mIdsToCancel.addAll(api.getNotificationIdsToCancel());

        List<Integer> notificationIds = api.getNotificationIdsToShow();
        for (Integer id : notificationIds) {
            addNotificationToShow(api.getNotificationToShowFromId(id), id);
        }
    }

}
