package com.sonyericsson.conversations.notifications;

import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;

/**
 * This class handles notification of incoming SMS Class 0 messages.
 */
public class ClassZeroMessageReceivedNotification extends MessageReceivedNotification {

    /**
     * Constructor.
     *
     * @param context The context (Should be service)
     * @param id The notification id.
     */
    public ClassZeroMessageReceivedNotification(final Context context, final int id) {
        super(context, id);
    }

    /**
     * Returns null unless alerting, so a class 0 message never leaves a lasting notification.
     * mAddress and mType are set first because addNotificationAlert reads them for the contact LED
     * colour.
     */
    @Override
    protected android.app.Notification getNotification(final Uri messageUri, final boolean alert) {
        android.app.Notification notification = null;

        if (alert) {
            // Class 0 messages only get an alert, no content notification

            // set needed notification values
            mAddress = mBundle.getString("CLASS_ZERO_ADDRESS");
            // not going to query DB for type so set SMS as default type.
            mType = Telephony.Sms.MESSAGE_TYPE_INBOX;

            //create Notification and add alert for Class 0
            notification = new android.app.Notification();
            addNotificationAlert(notification);
        }

        return notification;

    }
}
