/*
 * Handles WAP push broadcasts that carry MMS PDUs. onReceive checks the same intent twice and
 * independently. A WAP_PUSH_RECEIVED broadcast is parsed only to report a behaviour-data event
 * when it holds a notification-ind. A WAP_PUSH_DELIVER broadcast of MMS type takes a timed wake
 * lock and hands the intent to ReceivePushTask. In the background, the task stores delivery and
 * read-origin reports against the thread of the original message. It stores new notifications and
 * then either starts TransactionService or, when retrieval is blocked while roaming, only raises a
 * received-message notification.
 */
package com.velnenor.conversations.transaction;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.provider.Telephony;

import com.android.mms.DownloadManager;
import com.android.mms.MmsConfig;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.DeliveryInd;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduParser;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.data.SomcPduPersister;
import com.sonyericsson.conversations.model.MessageUtil;
import com.sonyericsson.conversations.notifications.NotificationManagerApi;
import com.sonyericsson.conversations.settings.SettingsManager;
import com.sonyericsson.conversations.util.SubscriptionUtil;
import com.sonyericsson.provider.MmsMessageUtil;
import com.sonyericsson.provider.TelephonyExtra;
import com.velnenor.conversations.debug.LogUtil;
import android.database.sqlite.SqliteWrapper;

/**
 * Receives push notifications
 */
public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs only when hasMLCReceiver is true. The parse result only decides whether the event
        // is reported, and a parse failure is logged and otherwise ignored.
        if (Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION.equals(intent.getAction())
                && BehaviourDataUtil.hasMLCReceiver(context)) {

            byte[] pushData = intent.getByteArrayExtra("data");
            if (pushData != null) {
                // Whether Content-Disposition is parsed is decided per subscription, using the
                // subscription id carried in the intent.
                boolean parseContentDisposition =
                        MmsConfig.shouldParseContentDisposition(
                                SubscriptionUtil.getInstance()
                                        .getSubscriptionIdFromIntent(intent));

                PduParser parser = new PduParser(pushData, parseContentDisposition);
                GenericPdu parsedPdu = null;
                try {
                    parsedPdu = parser.parse();

                } catch (RuntimeException e) {
                    LogUtil.e("Exception while parsing pdu: " + e.getMessage());
                }

                if (parsedPdu != null
                        && parsedPdu.getMessageType() == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND) {
                    BehaviourDataUtil.handleBehaviourDataShare(context, 17);
                }
            }
        }
        // This is not an else branch: both checks are evaluated for every intent, though a given
        // action matches at most one of them.
        if (Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION.equals(intent.getAction())
                && "application/vnd.wap.mms-message".equals(intent.getType())) {
            // With MMS disabled, the push is dropped before any wake lock is taken or task
            // started.
            if (!MmsConfig.getMmsEnabled()) {
                return;
            }
            PowerManager powerManager =
                    (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "MMS PushReceiver");
            // Keep the device awake for up to 5 seconds while the push is handled.
            wakeLock.acquire(5000);
            // execute runs doInBackground off the main thread, so parsing, persisting and provider
            // updates do not block onReceive. The timed acquire lets the wake lock lapse by
            // itself, since nothing here releases it.
            new ReceivePushTask(context).execute(intent);
        }
    }

    /**
     * Holds the receiver's Context for the whole background run. Only the first intent passed to
     * execute is read.
     */
    static final class ReceivePushTask extends AsyncTask<Intent,Void,Void> {
        private Context mContext;

        ReceivePushTask(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(final Intent... intent) {
            Intent intt = intent[0];

            // Get raw PDU push-data from the message and parse it
            byte[] pushData = intt.getByteArrayExtra("data");
            if (pushData == null) {
                LogUtil.e("Invalid PUSH data: pushData is null");
                return null;
            }
            // The subscription id from the intent is reused for the parse option, the
            // auto-download flag, the roaming check and the subscription id stored on the message.
            int phoneId = SubscriptionUtil.getInstance()
                    .getSubscriptionIdFromIntent(intt);
            boolean parseContentDisposition =
                    MmsConfig.shouldParseContentDisposition(phoneId);

            PduParser parser = new PduParser(pushData, parseContentDisposition);
            GenericPdu parsedPdu = null;
            // A parse exception or a null PDU ends the task with only a log entry, so nothing is
            // stored for malformed push data.
            try {
                parsedPdu = parser.parse();
            } catch (RuntimeException e) {
                LogUtil.e("Invalid PUSH data: " + e.getMessage());
                return null;
            }
            if (parsedPdu == null) {
                LogUtil.e("Invalid PUSH data: PDU is null");
                return null;
            }

            SomcPduPersister p = SomcPduPersister.getSomcPduPersister(mContext);
            int type = parsedPdu.getMessageType();
            long threadId = -1;
            long messageId = -1;

            // MmsException from persisting and any RuntimeException are caught below, so a failure
            // in one branch ends the task with a log entry instead of escaping from
            // doInBackground.
            try {
                switch (type) {
                    case PduHeaders.MESSAGE_TYPE_DELIVERY_IND:
                    case PduHeaders.MESSAGE_TYPE_READ_ORIG_IND: {
                        // The result array holds the thread id at index 0 and the message id at
                        // index 1. A thread id of -1 means no original message was found, and the
                        // report is neither stored nor applied.
                        long[] ret =
                                MmsMessageUtil.findThreadIdAndMessageId(mContext, parsedPdu, type);
                        threadId = ret[0];
                        messageId = ret[1];

                        if (threadId != -1) {
                            // Save the report for the thread of the original message.
                            Uri uri = p.persistMmsNotification(
                                    parsedPdu,
                                    MmsConfig.getGroupMmsEnabled(),
                                    false);

                            // Update thread ID for ReadOrigInd & DeliveryInd.
                            ContentValues values = new ContentValues(1);
                            // Moves the stored report onto the original message's thread.
                            values.put(Telephony.Mms.THREAD_ID, threadId);
                            SqliteWrapper.update(mContext, mContext.getContentResolver(),
                                    uri, values, null, null);
                            if (type == PduHeaders.MESSAGE_TYPE_DELIVERY_IND) {
                                MmsMessageUtil.updateReadStatus(mContext, uri);
                                DeliveryInd delivIn = (DeliveryInd) parsedPdu;
                                EncodedStringValue[] enValue = delivIn.getTo();
                                // The status update happens only for a delivery report addressed
                                // to exactly one recipient, and only while the original message
                                // still resolves to a thread, meaning its id is not -1.
                                if (enValue != null && enValue.length == 1) {
                                    long id = MessageUtil.getThreadIdForMessage(
                                            mContext,
                                            TelephonyExtra.getContentUriForMmsMessage(messageId));
                                    if (id != -1) {
                                        int status = delivIn.getStatus();

                                        if (LogUtil.DEBUG_LOG) {
                                            LogUtil.d("When android.provider.Telephony"
                                                    + ".WAP_PUSH_DELIVER action"
                                                    + " calledStatus: " + status
                                                    + "Message Id : " + messageId);
                                        }
                                        ContentValues mmsValue = new ContentValues(2);
                                        // Both branches store the status. A non-retrieved status
                                        // also marks the message unread and raises a
                                        // delivery-failed notification for the message.
                                        if (status == PduHeaders.STATUS_RETRIEVED) {
                                            mmsValue.put(Telephony.Mms.STATUS, status);
                                        } else {
                                            mmsValue.put(Telephony.Mms.STATUS, status);
                                            mmsValue.put(Telephony.Mms.READ, 0);
                                        }
                                        SqliteWrapper.update(mContext, mContext.getContentResolver(),
                                                TelephonyExtra.getContentUriForMmsMessage(messageId),
                                                mmsValue, null, null);
                                        if (status != PduHeaders.STATUS_RETRIEVED) {
                                            ApiHolder.getApis().getNotificationManagerProxy().add(
                                                    TelephonyExtra.getContentUriForMmsMessage(messageId),
                                                    NotificationManagerApi.NotificationType.DELIVERY_FAILED,
                                                    false);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }

                    case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND: {
                        NotificationInd nInd = (NotificationInd) parsedPdu;

                        // A notification already seen is skipped without being stored again or
                        // triggering a transaction.
                        if (MmsMessageUtil.isDuplicateNotification(mContext,
                                nInd)) {
                            break;
                        }

                        DownloadManager downloadManager = DownloadManager.DownloadManagerHolder.INSTANCE;

                        boolean autoDownload = downloadManager.isAuto(phoneId);
                        // Stored with the subscription's auto-download flag. Both the message and
                        // its pending-message record then get the subscription id.
                        Uri uri = p.persistMmsNotification(
                                parsedPdu,
                                MmsConfig.getGroupMmsEnabled(),
                                autoDownload);
                        MessageUtil.updateSubscriptionId(mContext, uri, phoneId);
                        MessageUtil.updateSubscriptionIdForPendingMsg(
                                mContext,
                                uri,
                                phoneId);

                        EncodedStringValue fromVal = parsedPdu.getFrom();
                        String from = fromVal.getString();
                        // The sender's address string is handed to the xms manager's received
                        // hook.
                        ApiHolder.getApis().getXmsManager().xmsReceived(from);

                        SettingsManager settings = SettingsManager.getInstance(mContext);
                        boolean mDisableMmsRetrieval = !settings.isMmsRetrievalDuringRoamingEnabled();

                        // Retrieval is started unless the network is roaming and roaming retrieval
                        // is turned off. For example, when roaming with the setting on,
                        // isNetworkRoaming is true but mDisableMmsRetrieval is false, so the
                        // service still starts.
                        if (!SubscriptionUtil.getInstance().isNetworkRoaming(phoneId) || !mDisableMmsRetrieval) {
                            Intent newIntent = new Intent("android.intent.action.ACTION_NOTIFY_TRANSACTION",
                                    null, mContext, TransactionService.class);
                            newIntent.putExtra("uri", uri.toString());
                            // The "type" value 0 is what NotificationTransaction.getType returns.
                            // The uri extra is the stored notification's URI as a string, the form
                            // NotificationTransaction's string constructor parses.
                            newIntent.putExtra("type", 0);
                            newIntent.putExtra("phone_id", phoneId);
                            mContext.startService(newIntent);
                        } else {
                            // Notify its arrive
                            MessageUtil.updateMmsThreadId(mContext, uri);
                            ApiHolder.getApis().getNotificationManagerProxy().add(
                                    uri,
                                    NotificationManagerApi.NotificationType.RECEIVED_MESSAGE,
                                    false);
                        }
                        break;
                    }

                    default:
                        // Any other PDU type is logged and not stored.
                        LogUtil.e("Received unrecognized PDU.");
                        break;
                }

            } catch (MmsException e) {
                LogUtil.e("Failed to save the data from PUSH: type=" + type, e);
            } catch (RuntimeException e) {
                LogUtil.e("Unexpected RuntimeException.", e);
            }
            return null;
        }
    }
}
