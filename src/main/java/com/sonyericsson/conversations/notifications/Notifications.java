package com.sonyericsson.conversations.notifications;

import android.content.Context;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * List of notifications concerning message status that
 * can be handled by the Notifications class
 */
public class Notifications {
    // Please keep indices consecutive and increasing
    public static final int MESSAGE_RECEIVED = 0;
    /**
     * These values are array indices in getNotifications, so each must be below the table size of
     * 7.
     */
    public static final int SENDING_FAILED = 1;
    public static final int DELIVERY_FAILED = 2;
    public static final int DOWNLOAD_FAILED = 3;
    public static final int SIM_FULL = 4;
    public static final int SMS_REJECTED_MEMORY_FULL = 5;
    public static final int CLASS_0_MESSAGE_RECEIVED = 6;

    // Low priority thread for updating the notifications
    private static Executor sUpdateExecutor =
            Executors.newSingleThreadExecutor(new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    // Minimum priority keeps the full re-evaluation in updateAll from competing
                    // with the UI thread.
                    t.setPriority(Thread.MIN_PRIORITY);
                    return t;
                }
            });

    // Notification table initialization
    private static Notification[] mNotifications;

    /**
     * Creates all notification helper classes once.
     *
     * @param context the application context
     * @return An array of created notification helper classes.
     */
    private static synchronized Notification[] getNotifications(Context context) {
        if (mNotifications == null) {
            // Size 7 matches the highest id plus one; a new id needs a larger array and an entry
            // here.
            mNotifications = new Notification[7];
            mNotifications[MESSAGE_RECEIVED] = new MessageReceivedNotification(context,
                    MESSAGE_RECEIVED);
            mNotifications[SENDING_FAILED] = new SendFailedNotification(context, SENDING_FAILED);
            mNotifications[DELIVERY_FAILED] =
                    new DeliveryFailedNotification(context, DELIVERY_FAILED);
            mNotifications[DOWNLOAD_FAILED] =
                    new DownloadFailedNotification(context, DOWNLOAD_FAILED);
            mNotifications[SIM_FULL] = new SimFullNotification(context, SIM_FULL);
            mNotifications[SMS_REJECTED_MEMORY_FULL] =
                new SmsRejectedMemoryFullNotification(context, SMS_REJECTED_MEMORY_FULL);
            mNotifications[CLASS_0_MESSAGE_RECEIVED] =
                new ClassZeroMessageReceivedNotification(context, CLASS_0_MESSAGE_RECEIVED);
        }
        return mNotifications;
    }

    /**
     * Get notification helper class.
     *
     * @param context sending context
     * @param id Notification constant defined in Notifications
     * @return Notification helper class or null if id is out of range.
     */
    public static Notification get(Context context, int id) {
        Notification result = null;
        // Only ids that are too large are rejected; a negative id throws
        // ArrayIndexOutOfBoundsException.
        if (getNotifications(context).length > id) {
            result = getNotifications(context)[id];
        }
        return result;
    }

    /**
     * Update all notifications.
     *
     * @param context application context to be used.
     */
    public static void updateAll(final Context context) {
        sUpdateExecutor.execute(new Runnable() {

            public void run() {
                // Runs on the single executor thread, so calls to updateAll run one at a time and
                // in order.
                for (Notification notication : getNotifications(context)) {
                    notication.update();
                }
            }
        });
    }
}
