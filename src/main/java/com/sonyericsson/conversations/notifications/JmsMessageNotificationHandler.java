/*
 * Delays and batches incoming message notifications during a queue window that opens when the IMS
 * connection comes up. Each state change and each added item is posted to one private
 * HandlerThread, so the list, the queue flag and the first-item time are only touched there, in
 * post order. Queue mode is switched on by an IMS_CONNECTED status and off by SERVICE_DISABLED,
 * SERVICE_DISCONNECTED or a 5 minute timer. While it is on, addItem stores items and restarts a 2
 * second push timer, but flushes at once when the oldest stored item is 10 seconds old.
 */
package com.sonyericsson.conversations.notifications;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.velnenor.jms.environment.ImConnectionStatusListener;
import com.velnenor.jms.environment.ImEnvironmentApi;

import java.util.ArrayList;
import java.util.List;

/**
 *  Helper object for ImNotifications and ConversationInvitations
 *  Notifications will be queued when the queue mode is enabled. Queued notifications are pushed 2s after the last
 *  one arrives, or at once when the first queued one is 10 seconds old.
 *  Queue mode is enabled on IMS connection and ends after 5 minutes or when the service is disconnected or disabled.
 */
final class JmsMessageNotificationHandler implements ImConnectionStatusListener {

    /**
     * Pending notifications in arrival order, read and changed only in runnables that run on
     * mHandler's thread.
     */
    private List<ImNotificationHolder> mImNotifications;

    private static final int NOTIFICATION_QUEUE_MAX_SECONDS = 10;
    private static final int QUEUE_PERSISTENCE_S = 2;
    private static final int MILLIS_MULTIPLIER = 1000;
    /**
     * 2 * 1000 = 2000 ms of quiet after the newest queued item before the batch is pushed.
     */
    private static final int QUEUE_TIMEOUT_MS =
            QUEUE_PERSISTENCE_S * MILLIS_MULTIPLIER;
    //Maximum time to keep queue mode valid
    private static final int QUEUE_STOP_MS = 5 * 60 * 1000;

    /**
     * Set and cleared through posted runnables rather than directly, so a flag change takes effect
     * in order with the addItem runnables posted before and after it.
     */
    private boolean mQueueMode;
    /**
     * Wall-clock time at which the current batch got its first item, used for the 10 second cap.
     */
    private long mTimeWhenFirstMessageReceived;

    /**
     * Package-private so the owning JmsNotificationHandler can quit this thread's looper during
     * cleanup.
     */
    Handler mHandler;

    /**
     * Kept so the owner can unregister this listener during cleanup.
     */
    final ImEnvironmentApi mImEnvironmentApi;
    private final NotificationManagerApi mNotificationManager;
    private Runnable mPushNotificationTask;
    private Runnable mStopQueueTask;

    /**
     * Creates notification queue for IM messages
     * @param notificationManager interface to add the created notifications
     * @param imEnvironmentApi The ImEnvironmentApi for this app
     */
    JmsMessageNotificationHandler(NotificationManagerApi notificationManager, ImEnvironmentApi imEnvironmentApi) {
        mNotificationManager = notificationManager;
        mImEnvironmentApi = imEnvironmentApi;

        mImNotifications = new ArrayList<ImNotificationHolder>();

        // All queue work runs on this one thread, so the posted runnables run strictly one after
        // another.
        HandlerThread handlerThread = new HandlerThread("JmsMessageHandler");
        handlerThread.start();

        Looper looper = handlerThread.getLooper();
        // mHandler stays null when no looper is returned.
        if (null != looper) {
            mHandler = new Handler(looper);
        }

        if (null != mImEnvironmentApi) {
            mImEnvironmentApi.registerConnectionStatusListener(this);
        }

        // Flushes the whole batch and is posted 2 s after the latest queued item. Every item but
        // the last is added silently, so at most one alert sounds per batch.
        mPushNotificationTask = new Runnable() {
            @Override
            public void run() {
                // Despite its name, size holds the last index: one queued item gives 0, three give
                // 2, and an empty list gives -1, so nothing is added.
                int size = mImNotifications.size() - 1;
                if (size == 0) {
                    //Only one new msg
                    ImNotificationHolder imNotificationHolder = mImNotifications.get(size);
                    mNotificationManager.add(imNotificationHolder.mNotification,
                            imNotificationHolder.mType, imNotificationHolder.mIsSilent);
                } else if (size > 0) {
                    ImNotificationHolder imNotificationHolder = mImNotifications.get(size);
                    // The last item is audible if it or any earlier item was not silent. For
                    // example, flags true, false, true add the first two silently and the last
                    // with silent false.
                    boolean isSilent = imNotificationHolder.mIsSilent;
                    for (int i = 0; i < size; i++) {
                        imNotificationHolder = mImNotifications.get(i);
                        mNotificationManager.add(imNotificationHolder.mNotification,
                                imNotificationHolder.mType, true);
                        if (!imNotificationHolder.mIsSilent) {
                            isSilent = imNotificationHolder.mIsSilent;
                        }
                    }

                    imNotificationHolder = mImNotifications.get(size);
                    mNotificationManager.add(imNotificationHolder.mNotification,
                            imNotificationHolder.mType, isSilent);
                }
                // Emptying the list here starts the next batch, because addItem stamps a new
                // first-item time when it sees an empty list.
                mImNotifications.clear();
            }
        };
        // Reused as one instance so stopQueue can cancel the pending 5 minute timeout with
        // removeCallbacks.
        mStopQueueTask = new Runnable() {
            @Override
            public void run() {
                stopQueue();
            }
        };
    }

    /**
     * Handle Connection status change notifications
     * {@link ImEnvironmentApi.ConnectionStatus}
     *
     * @param status The new state of the connection.
     */
    @Override
    public void onConnectionStatusChange(ImEnvironmentApi.ConnectionStatus status) {
        // Only these three statuses change the queue. Every other status is ignored.
        switch (status) {
            case IMS_CONNECTED:
                startQueue();
                break;
            case SERVICE_DISABLED:
            case SERVICE_DISCONNECTED:
                stopQueue();
                break;
            default:
                break;
        }
    }

    /**
     * Activates queue mode
     */
    private synchronized void startQueue() {
        // Each IMS connection posts the flag change and schedules its own 5 minute stop.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mQueueMode = true;
            }
        });
        //Stops the queue after long timeout
        mHandler.postDelayed(mStopQueueTask, QUEUE_STOP_MS);
    }

    /**
     * Disables the queue
     */
    final synchronized void stopQueue() {
        // Cancels the pending timeout. A push task that is already scheduled stays in place and
        // still flushes the items that were queued.
        mHandler.removeCallbacks(mStopQueueTask);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mQueueMode = false;
            }
        });
    }

    /**
     * Called from listener threads. The work is posted to the handler thread, and the arguments
     * are final so the runnable can capture them.
     */
    final synchronized void addItem(final ImNotification imNotification,
            final NotificationManagerApi.NotificationType type, final boolean isSilent) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // There are three paths. In queue mode the item is stored. Outside queue mode with
                // leftovers, it joins them and all are flushed. Otherwise it is added directly.
                if (mQueueMode) {
                    // The first item of a new batch sets the reference time for the 10 second cap.
                    if (mImNotifications.isEmpty()) {
                        mTimeWhenFirstMessageReceived = System.currentTimeMillis();
                    }
                    mImNotifications.add(new ImNotificationHolder(
                            imNotification, type, isSilent));
                    // For example, if the first item came at t=0 and more keep arriving every 1.5
                    // s, each one pushes the flush back, until the item at t=10.5 s reaches 10 000
                    // ms and forces an immediate flush.
                    if ((System.currentTimeMillis() - mTimeWhenFirstMessageReceived) >=
                            NOTIFICATION_QUEUE_MAX_SECONDS * MILLIS_MULTIPLIER) {
                        // The flush happens here, so the scheduled push is cancelled to stop it
                        // firing later on an empty list.
                        mHandler.removeCallbacks(mPushNotificationTask);

                        int size = mImNotifications.size() - 1;
                        if (size == 0) {
                            //Only one new msg
                            ImNotificationHolder imNotificationHolder = mImNotifications.get(size);
                            mNotificationManager.add(imNotificationHolder.mNotification,
                                    imNotificationHolder.mType, imNotificationHolder.mIsSilent);
                        } else if (size > 0) {
                            ImNotificationHolder imNotificationHolder = mImNotifications.get(size);
                            boolean isSilent = imNotificationHolder.mIsSilent;
                            for (int i = 0; i < size; i++) {
                                imNotificationHolder = mImNotifications.get(i);
                                mNotificationManager.add(imNotificationHolder.mNotification,
                                        imNotificationHolder.mType, true);
                                if (!imNotificationHolder.mIsSilent) {
                                    isSilent = imNotificationHolder.mIsSilent;
                                }
                            }

                            imNotificationHolder = mImNotifications.get(size);
                            mNotificationManager.add(imNotificationHolder.mNotification,
                                    imNotificationHolder.mType, isSilent);
                        }
                        mImNotifications.clear();

                        return;
                    } else {
                        //give more time for the messages to be received before notification
                        mHandler.removeCallbacks(mPushNotificationTask);
                        // Restarts the 2 s countdown so that a burst of messages ends up as one
                        // batch.
                        mHandler.postDelayed(mPushNotificationTask, QUEUE_TIMEOUT_MS);
                        return;
                    }
                } else {
                    // Queue mode has ended but items are still waiting, so the new item is
                    // appended and everything is flushed together instead of overtaking them.
                    if (!mImNotifications.isEmpty()) {
                        mImNotifications.add(new ImNotificationHolder(
                                imNotification, type, isSilent));
                        int size = mImNotifications.size() - 1;
                        if (size == 0) {
                            //Only one new msg
                            ImNotificationHolder imNotificationHolder = mImNotifications.get(size);
                            mNotificationManager.add(imNotificationHolder.mNotification,
                                    imNotificationHolder.mType, imNotificationHolder.mIsSilent);
                        } else if (size > 0) {
                            ImNotificationHolder imNotificationHolder = mImNotifications.get(size);
                            boolean isSilent = imNotificationHolder.mIsSilent;
                            for (int i = 0; i < size; i++) {
                                imNotificationHolder = mImNotifications.get(i);
                                mNotificationManager.add(imNotificationHolder.mNotification,
                                        imNotificationHolder.mType, true);
                                if (!imNotificationHolder.mIsSilent) {
                                    isSilent = imNotificationHolder.mIsSilent;
                                }
                            }

                            imNotificationHolder = mImNotifications.get(size);
                            mNotificationManager.add(imNotificationHolder.mNotification,
                                    imNotificationHolder.mType, isSilent);
                        }
                        mImNotifications.clear();
                        return;
                    }
                }

                // No queue and nothing pending: the notification is passed on unchanged with its
                // own type and silent flag.
                mNotificationManager.add(
                        imNotification, type, isSilent);
            }
        });
    }

    /**
     * Plain record holding the three arguments of one addItem call until the batch is flushed.
     */
    static final class ImNotificationHolder {
        ImNotification mNotification;
        NotificationManagerApi.NotificationType mType;
        boolean mIsSilent;

        ImNotificationHolder(ImNotification notification, NotificationManagerApi.NotificationType type, boolean isSilent) {
            mNotification = notification;
            mType = type;
            mIsSilent = isSilent;
        }
    }
}
