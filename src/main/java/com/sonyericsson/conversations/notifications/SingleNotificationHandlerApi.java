package com.sonyericsson.conversations.notifications;

/**
 * Interface for a class that handles single notifications.
 */
interface SingleNotificationHandlerApi {

    /**
     * @return The actions for adding a notification to the users attention.
     */
    NotificationActionsApi getActionsToAddItem();

    /**
     * Shows the notification for the second time.
     * The alternate notification is a second notification of the same type.
     * If the same notification should be used, e.g. only show once, this method
     * should be a no-op.
     *
     * @return The actions to show the alternate version of the same notification again.
     */
    NotificationActionsApi getActionsToAddItemAlternate();

    /**
     * @return The actions to remove the notification.
     */
    NotificationActionsApi getActionsToRemoveNotification();
}
