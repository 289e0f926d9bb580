package com.sonyericsson.conversations.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import com.android.mms.MmsConfig;
import com.sonyericsson.conversations.ApiHolder;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.transaction.TransactionService;

/**
 * A service for downloading an MMS message from a notification action.
 */
public class MmsDownloadNotificationActionService extends IntentService {

    /**
     * The service name.
     */
    private static final String SERVICE_NAME = MarkAsReadNotificationActionService.class.getName();

    /**
     * The package name of this intent service.
     */
    private static final String PACKAGE_NAME = MarkAsReadNotificationActionService.class
            .getPackage().getName();

    /**
     * Intent action to download an MMS message.
     */
    public static final String INTENT_ACTION_DOWNLOAD_MMS = PACKAGE_NAME + "download_mms";

    /**
     * Extra key in the intent to use for the uri of the message to be downloaded.
     */
    public static final String INTENT_EXTRA_MESSAGE_URI = PACKAGE_NAME
            + ".intent_extra_message_uri";

    /**
     * Creates the service.
     */
    public MmsDownloadNotificationActionService() {
        super(SERVICE_NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The uri is checked before the action, so any intent without a uri is ignored whatever
        // its action.
        Uri messageUri = intent.getParcelableExtra(INTENT_EXTRA_MESSAGE_URI);
        if (messageUri == null) {
            if (MmsConfig.DEBUG) {
                LogUtil.w("Tried to start MmsDownloadNotificationService with null uri");
            }
            return;
        }

        // INTENT_ACTION_DOWNLOAD_MMS has no dot before "download_mms", so senders must use this
        // constant rather than building the string themselves.
        if (INTENT_ACTION_DOWNLOAD_MMS.equals(intent.getAction())) {
            // manually remove the notification so it will disappear from the notification bar
            NotificationManagerApi notificationManagerProxy =
                    ApiHolder.getApis().getNotificationManagerProxy();
            // The notification is removed before the download starts, so it disappears even if the
            // retrieval later fails.
            notificationManagerProxy.removeSpecificNotification(messageUri);

            Intent retrieveIntent = new Intent("android.intent.action.ACTION_RETRIEVE_TRANSACTION",
                    null,
                    getApplicationContext(),
                    TransactionService.class);
            retrieveIntent.putExtra("uri", messageUri.toString());
            // The uri is passed as a string, not a parcelable, so TransactionService must read it
            // back with getString.
            retrieveIntent.putExtra("type", 1);
            // Store manual_request to keep track of why the transaction was made
            retrieveIntent.putExtra("manual_request", true);

            getApplicationContext().startService(retrieveIntent);
        }
    }
}
