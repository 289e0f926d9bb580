package com.sonyericsson.conversations.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.mms.MmsConfig;

/**
 * Abstract base class for all notifications made by the application
 */
public abstract class Notification {
    /** Action to be used as clear action in for notification manager */
    public static final String ACTION_NOTIFICATION_CLEAR =
            "com.sonyericsson.conversations.NOTIFICATION_CLEAR";

    /** LED blink on and off times in milliseconds */
    protected static final int BLINK_ON_INTERVAL  = 100;
    /**
     * With 100 ms on and 6000 ms off, the LED flashes briefly about once every 6.1 seconds.
     */
    protected static final int BLINK_OFF_INTERVAL = 6000;

    // Bundle contains the unreadMessage thread info
    protected Bundle mBundle;
    public static final String UNREAD_MESSAGE_THREADS = "unReadMessageThreads";
    public static final String UNREAD_MESSAGE_URI = "unReadMessageUri";

    /** Time of the last add, used as the notification time */
    private long mLastUpdateTime;

    /** Handler message for updating the LED color, and the delay before it is sent */
    protected static final int UPDATE_LED_COLOR = 0;
    /**
     * Delay in milliseconds between the alerting add and the silent LED re-issue, so the sound and
     * vibration of the first notify are not cut short.
     */
    private static final int UPDATE_INTERVAL = 4000;

    /** The context the notification resides in */
    protected Context mContext;

    /** The notification identity */
    private int mId;

    /** The Notification Manager that shows this notification **/
    private NotificationManager mNotificationManager;

    /**
     * True when the next LED update follows an alerting add and must strip sound, vibration and
     * defaults; false when it comes from update().
     */
    private boolean mUpdateLedTag;

    /**
     * Last object built by getNotification, kept so the LED update can modify and re-issue it
     * without rebuilding; null when nothing is shown.
     */
    private android.app.Notification mNotification;

    protected Handler mHandler;

    /**
     * Creates a new Notification object.
     *
     * @param context is the context to create the Notification in
     * @param id is the identity of the notification
     */
    protected Notification(Context context, int id) {
        // The application context is kept because these objects live in a static table for the
        // life of the process.
        mContext = context.getApplicationContext();
        mId = id;
        mNotificationManager =
                (NotificationManager) mContext
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        // Bound to the main looper so LED updates run on the main thread even when update() is
        // called from the background executor.
        mHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case UPDATE_LED_COLOR:
                    updateNotificationLedColor();
                    break;
                default:
                    break;
                }

            }
        };
    }

    /**
     * Create a new {@link android.app.Notification} helper class. Requires override.
     *
     * @param uri If notification was created by observing a uri.
     * @param isAlert True if we should be alerted (sound, ticker messages
     * etc).
     * @return Native notification object or null if no Notification required.
     */
    abstract protected android.app.Notification getNotification(Uri uri, boolean isAlert);

    /**
     * generate or update notification and notify Notification manager.
     *
     * @param uri The uri that caused the change or null if none.
     * @param isAlert True if we should be alerted (sound, ticker messages
     * etc).
     */
    private final void updateNotificationManager(Uri uri, boolean isAlert) {
        android.app.Notification notification = getNotification(uri, isAlert);
        // Stored even when null, which turns later LED updates into no-ops.
        mNotification = notification;
        // Cancel before re-issuing
        mNotificationManager.cancel(mId);

        // FLAG_SHOW_LIGHTS is cleared after building, so the global LED setting overrides whatever
        // the subclass chose.
        if (notification != null && !MmsConfig.isNotificationLedEnabled()) {
            notification.flags &= ~android.app.Notification.FLAG_SHOW_LIGHTS;
        }
        // When notifications are disabled the old one is still cancelled above, so nothing stays
        // visible.
        if (MmsConfig.isNotificationEnabled()) {
            if (notification != null) {
                mNotificationManager.notify(mId, notification);
            }
        }
    }

    /**
     * Update notification LED color with corresponding period time.
     */
    public final void updateNotificationLedColor() {
        if (mNotification != null) {
            android.app.Notification notification = mNotification;
            // A re-issue after an alerting add must not sound or vibrate again; clearing defaults
            // also stops the default sound and vibration from returning.
            if (mUpdateLedTag) {
                notification.defaults = 0;
                notification.sound = null;
                notification.vibrate = null;
                notification.ledARGB = NotificationUtil.getUnreadMsgLedColor(mContext);
            } else {
                notification.ledARGB = NotificationUtil.getUnreadMsgLedColor(mContext);
                notification.ledOnMS = BLINK_ON_INTERVAL;
                notification.ledOffMS = BLINK_OFF_INTERVAL;
                notification.flags |= android.app.Notification.FLAG_SHOW_LIGHTS;
            }
            // This is the same object already held, so the line has no effect; the changes above
            // were made in place.
            mNotification = notification;
            // The LED preference is checked after the flag is set, so a disabled LED always wins
            // over the else branch.
            if (!NotificationUtil.getUnreadMsgLedEnabled(mContext)) {
                notification.flags &= ~android.app.Notification.FLAG_SHOW_LIGHTS;
            }
            if (MmsConfig.isNotificationEnabled()) {
                mNotificationManager.notify(mId, notification);
            }
        }
    }

    /**
     * Adds the notification with alert and schedules a LED color update after UPDATE_INTERVAL.
     * @param uri The uri that caused the change or null if none.
     */
    public final void add(Uri uri) {
        mLastUpdateTime = System.currentTimeMillis();
        updateNotificationManager(uri, true);
        // Only the two received-message notifications get the delayed LED update; the others keep
        // whatever the builder set.
        if (mId == Notifications.MESSAGE_RECEIVED
                || mId == Notifications.CLASS_0_MESSAGE_RECEIVED) {
            if (NotificationUtil.isNotificationProviderAvailable(mContext)) {
                mUpdateLedTag = true;
                // Each add queues another message without removing earlier ones, so quick
                // successive adds can trigger several LED updates.
                mHandler.sendMessageDelayed(mHandler.obtainMessage(UPDATE_LED_COLOR),
                    UPDATE_INTERVAL);
            }
        }
    }

    /**
     * add a tread info and then add a notification.
     * @param uri The uri that caused the change or null if none.
     * @param bundle the thread information bundle
     */
    public final void add(Uri uri, Bundle bundle) {
        // The bundle must be stored before add, because getNotification in a subclass may read
        // mBundle while building.
        mBundle = bundle;
        add(uri);
    }

    /**
     * Adds the notification without being alerted.
     * @param uri The thread that caused the change or null if none.
     */
    public final void addSilent(Uri uri) {
        mLastUpdateTime = System.currentTimeMillis();
        updateNotificationManager(uri, false);
    }

    /**
     * Re-evaluates the notification without being alerted.
     */
    public final void update() {
        updateNotificationManager(null, false);
        if (mId == Notifications.MESSAGE_RECEIVED
                || mId == Notifications.CLASS_0_MESSAGE_RECEIVED) {
            if (NotificationUtil.isNotificationProviderAvailable(mContext)) {
                // Applied at once with the flag false, so the silent update sets the blink timing
                // and lights rather than stripping alerts.
                mUpdateLedTag = false;
                updateNotificationLedColor();
            }
        }
    }

    /** Clear the notification */
    public final void clear() {
        mNotificationManager.cancel(mId);
    }

    /**
     * The icon id doubles as the PendingIntent request code, and FLAG_CANCEL_CURRENT replaces any
     * earlier intent with that code.
     */
    protected final android.app.Notification createDefaultNotification(int smallIconResId,
            String contentTitle, String contentText, Intent contentIntent) {
        android.app.Notification notification = new android.app.Notification();
        PendingIntent intent = PendingIntent.getActivity(mContext, smallIconResId,
                contentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.icon = smallIconResId;
        // Uses the time of the last add or addSilent; update() leaves it unchanged, so a
        // re-evaluation keeps the earlier timestamp.
        notification.when = mLastUpdateTime;
        notification
                .setLatestEventInfo(mContext, contentTitle, contentText, intent);
        return notification;
    }

    protected final android.app.Notification.Builder createDefaultNotificationBuilder(
            int smallIconResId, String contentTitle, String contentText, Intent contentIntent) {
        android.app.Notification.Builder builder = new android.app.Notification.Builder(mContext);
        PendingIntent intent = PendingIntent.getActivity(mContext, smallIconResId,
                contentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Intent clearIntent = new Intent(ACTION_NOTIFICATION_CLEAR);
        clearIntent.setClass(mContext, NotificationClearReceiver.class);
        // A broadcast sent when the user dismisses the notification, which lets
        // NotificationClearReceiver stop the pending LED update.
        PendingIntent deleteIntent = PendingIntent.getBroadcast(mContext, 0, clearIntent, 0);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setSmallIcon(smallIconResId);
        builder.setWhen(mLastUpdateTime);
        builder.setContentIntent(intent);
        builder.setDeleteIntent(deleteIntent);
        return builder;
    }

    public android.app.Notification getNofication() {
        return mNotification;
    }

    /**
     * Removes LED updates that are queued but not yet run; one already running is not affected.
     */
    public void cancelLedColorUpdate() {
        mHandler.removeMessages(UPDATE_LED_COLOR);
    }
}
