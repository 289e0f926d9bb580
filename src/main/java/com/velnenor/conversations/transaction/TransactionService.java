/*
 * Runs MMS transactions (send, retrieve, notification, read report) requested through start
 * intents, on a single background handler thread. Each start intent is posted to ServiceHandler,
 * which either scans the pending-message table or reads the intent extras, builds
 * TransactionBundle objects and posts them back as transaction requests. Each request becomes a
 * Transaction that is handed to a per-subscription MmsNetworkHandler. Finished transactions return
 * as completion messages and are broadcast. The service stops itself, after a delay, once every
 * network handler is idle.
 */
package com.velnenor.conversations.transaction;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;

import com.android.mms.DownloadManager;
import com.android.mms.MmsConfig;
import com.android.mms.transaction.ConversationService;
import com.android.mms.transaction.MmsBootRetryReceiver;
import com.android.mms.util.RateController;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduParser;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.data.SomcPduPersister;
import com.sonyericsson.conversations.model.MessageUtil;
import com.sonyericsson.conversations.notifications.NotificationManagerApi;
import com.sonyericsson.conversations.ui.ConversationListActivity;
import com.sonyericsson.conversations.util.SubscriptionUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.threading.CountingThreadPoolExecutor;
import com.sonyericsson.conversations.util.ComponmentEnabler;
import android.database.sqlite.SqliteWrapper;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The handler, the network-handler map and the stop flag are shared by every start request, so
 * work for several startIds runs through one queue and one executor.
 */
public class TransactionService extends ConversationService {

    /**
     * Message codes handled by ServiceHandler; EVENT_TRANSACTION_COMPLETED is not posted anywhere
     * in this class, so it must arrive through the mServiceHandler passed to each
     * MmsNetworkHandler.
     */
    private static final int EVENT_TRANSACTION_REQUEST = 1;
    private static final int EVENT_NEW_INTENT = 2;
    private static final int EVENT_STOP_SERVICE = 4;
    private static final int EVENT_TRANSACTION_COMPLETED = 5;
    private static final int EVENT_QUIT = 100;

    /**
     * Transaction type codes carried under the "type" extra of a TransactionBundle and compared
     * against Transaction.getType(); TRANSACTION_TYPE_ERROR marks a pending row whose PDU type is
     * not recognized.
     */
    private static final int TRANSACTION_TYPE_ERROR = -1;
    private static final int NOTIFICATION_TRANSACTION = 0;
    private static final int RETRIEVE_TRANSACTION = 1;
    private static final int SEND_TRANSACTION = 2;
    private static final int READREC_TRANSACTION = 3;

    /**
     * Optional per-subscription handlers that, when this static map is set, are placed into
     * mCurrentNetworks before a regular MmsNetworkHandler would be created for that subscription.
     */
    private static SparseArray<MmsNetworkHandler> sTestMmsNetworks;
    /**
     * Derived from the class object's hash, so it stays the same for the whole process and the
     * same foreground notification is reused.
     */
    private static final int NOTIFICATION_ID = TransactionService.class.hashCode();

    /**
     * Written on the main thread in onDestroy and read on the handler thread, hence volatile;
     * while true, every message except EVENT_QUIT is dropped and new start commands are ignored.
     */
    private volatile boolean mStopService = false;
    /**
     * Maps a subscription id to its network handler. It is only read or written from code that
     * runs on the service handler thread, so it needs no locking.
     */
    private final SparseArray<MmsNetworkHandler> mCurrentNetworks = new SparseArray<>(2);
    /**
     * One executor shared by every MmsNetworkHandler this service creates, so transactions for all
     * subscriptions draw from the same thread pool.
     */
    private final ThreadPoolExecutor mExecutor = new CountingThreadPoolExecutor("Transaction #");
    private ServiceHandler mServiceHandler;

    /**
     * Runs every event of the service in order on the HandlerThread created in onCreate. This
     * serializes intent parsing, transaction creation, completion handling and stopping.
     */
    public final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            // After onDestroy sets the flag, queued requests are discarded and only the quit
            // message still gets processed.
            if (mStopService && msg.what != EVENT_QUIT) {
                return;
            }

            if (LogUtil.DEBUG_LOG) {
                LogUtil.d("Handling incoming message: " + msg);
            }

            Transaction transaction = null;

            switch (msg.what) {
                // arg1 carries the startId and obj carries the TransactionBundle, as set in
                // launchTransaction.
                case EVENT_TRANSACTION_REQUEST:
                    int serviceId = msg.arg1;
                    try {
                        TransactionBundle args = (TransactionBundle) msg.obj;
                        transaction = createTransaction(serviceId, args);
                        if (transaction != null) {
                            int subscriptionId = transaction.mSubscriptionId;
                            // Integer.MAX_VALUE in the transaction stands for "no specific
                            // subscription", so the default SMS subscription is used instead; for
                            // example, a bundle created without a subscription that resolves to
                            // default id 1 is routed to the handler for id 1.
                            if (subscriptionId == Integer.MAX_VALUE) {
                                subscriptionId = SmsManager.getDefaultSmsSubscriptionId();
                            }
                            // A negative id or a subscription that is not active leaves the
                            // transaction unprocessed, and the finally block then schedules a
                            // stop.
                            if (subscriptionId >= 0 && SubscriptionUtil.getInstance()
                                    .isActiveSubscriptionId(subscriptionId)) {
                                // Use a registered test network handler for this subscription, if any
                                ensureTestNetworkHandler(subscriptionId);

                                MmsNetworkHandler mmsNetworkHandler =
                                        mCurrentNetworks.get(subscriptionId);
                                // Handlers are created lazily, at most one per subscription, and
                                // then reused for every later transaction on that subscription.
                                if (mmsNetworkHandler == null) {
                                    mmsNetworkHandler = new MmsNetworkHandler(TransactionService.this,
                                            subscriptionId, mServiceHandler, mExecutor);
                                    mCurrentNetworks.put(subscriptionId, mmsNetworkHandler);
                                }
                                mmsNetworkHandler.handleTransaction(transaction);
                                if (LogUtil.DEBUG_LOG) {
                                    LogUtil.v("Started processing of incoming message: " + msg);
                                }
                            } else {
                                if (LogUtil.DEBUG_LOG) {
                                    LogUtil.v("Subscription " + subscriptionId + " is invalid or"
                                            + " inactive");
                                }
                                // The transaction is not processed, so the stop request is posted
                                transaction = null;
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.w("Exception occurred while handling message: " + msg, e);
                        // The transaction is not processed, so the stop request is posted
                        transaction = null;
                    } finally {
                        // Covers a null result from createTransaction, an invalid subscription and
                        // any exception. In each case the startId would otherwise never get a stop
                        // request, because no completion message will follow.
                        if (transaction == null) {
                            if (LogUtil.DEBUG_LOG) {
                                LogUtil.v("Transaction was null. Stopping self: " + serviceId);
                            }
                            postStopSelfCmd(EVENT_STOP_SERVICE, serviceId);
                        }
                    }
                    break;
                case EVENT_NEW_INTENT:
                    handleStartIntent((Intent) msg.obj, msg.arg1);
                    break;
                case EVENT_STOP_SERVICE:
                    stopIfIdle(msg.arg1);
                    break;
                // When a transaction finishes, its result is broadcast, and the stop request uses
                // that transaction's own startId.
                case EVENT_TRANSACTION_COMPLETED:
                    Object obj = msg.obj;
                    if (obj instanceof Transaction) {
                        transaction = (Transaction) obj;
                        broadcastTransactionResult(transaction);
                        // The stop is only requested when no handler has work left; stopIfIdle
                        // checks this again after the 4000 ms delay, since new work may have
                        // arrived in between.
                        if (isMmsNetworkHandlersIdle()) {
                            postStopSelfCmd(EVENT_STOP_SERVICE, transaction.mServiceId);
                        }
                        break;
                    }
                    LogUtil.w("Got a transaction complete message without an attached transaction");
                    break;

                // Posted at the front of the queue by onDestroy. Quitting the looper discards the
                // messages still queued, so pending work is not lost only if the retry job below
                // picks it up.
                case EVENT_QUIT:
                    getLooper().quit();
                    logNetworkHandlerState();
                    // Cleared so that this instance no longer drops messages.
                    mStopService = false;
                    // Runs after the looper is told to quit, so messages still stored in the
                    // database are picked up again by a scheduled retry job.
                    RetryScheduler.scheduleRetryJobIfPendingMessages(getApplicationContext());
                    break;

                default:
                    LogUtil.w("what=" + msg.what);
                    break;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (LogUtil.DEBUG_LOG) {
            LogUtil.v("Creating TransactionService");
        }
        // The thread must be started before getLooper returns a usable looper; every event of the
        // service then runs on it.
        HandlerThread serviceHandlerThread = new HandlerThread("TransactionService");
        serviceHandlerThread.start();

        Looper looper = serviceHandlerThread.getLooper();
        // If the looper is null, mServiceHandler stays null, and onStartCommand and the other
        // posting methods depend on it being set.
        if (looper != null) {
            mServiceHandler = new ServiceHandler(looper);
        }

        // The foreground notification is only shown when data saver is on. onDestroy repeats this
        // check before calling stopForeground.
        if (ApiHolder.getApis().getNetworkApi().isDataSaverOn()) {
            Intent intent = new Intent(this, ConversationListActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    getApplicationContext(), "conversation_messages_channel");
            builder.setContentTitle(getText(R.string.conversation_strings_notification_title_messaging_txt));
            builder.setContentText(getText(R.string.conversation_strings_messagetext_downloading_text));
            builder.setSmallIcon(R.drawable.conv_notify);
            builder.setContentIntent(pendingIntent);
            startForeground(NOTIFICATION_ID, builder.build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Once the service is stopping, new start commands are neither queued nor logged as work,
        // and are not redelivered because of START_NOT_STICKY.
        if (mStopService) {
            if (LogUtil.DEBUG_LOG) {
                if (intent != null) {
                    LogUtil.v("onStartCommand: will go stopping service by abort, return action + "
                            + intent.getAction());
                } else {
                    LogUtil.v("onStartCommand: will go stopping service by abort, intent is null");
                }
            }
            return Service.START_NOT_STICKY;
        }

        if (LogUtil.DEBUG_LOG) {
            if (intent != null) {
                LogUtil.v("onStartCommand: #" + startId + "Extras: " + intent.getExtras()
                        + "Action: " + intent.getAction());
            } else {
                LogUtil.v("onStartCommand: #" + startId + ": intent is null!");
            }
        }

        // Enables the boot retry receiver and cancels any scheduled retry while the service is
        // active. stopIfIdle disables the receiver again once the service really stops, and
        // EVENT_QUIT may schedule a new retry.
        ComponmentEnabler.setComponmentEnabledState(this, MmsBootRetryReceiver.class, true);
        RetryScheduler.cancelRetry(getApplicationContext());

        // A null intent has nothing to process. This return comes after the receiver and retry
        // changes above, so those still take effect.
        if (intent == null) {
            return Service.START_NOT_STICKY;
        }

        // Hand the intent over to the service thread
        Message message = mServiceHandler.obtainMessage(EVENT_NEW_INTENT);
        message.arg1 = startId;
        message.obj = intent;
        mServiceHandler.sendMessage(message);
        // START_NOT_STICKY means a killed service is not restarted with these intents; pending
        // work is recovered through the database scan and the retry scheduling instead.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns true for an empty map as well, so a service that never created a handler counts as
     * idle and can stop.
     */
    private boolean isMmsNetworkHandlersIdle() {
        for (int i = 0; i < mCurrentNetworks.size(); i++) {
            int subId = mCurrentNetworks.keyAt(i);
            MmsNetworkHandler handler = mCurrentNetworks.get(subId);
            if (handler != null && !handler.isIdle()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The startId travels with the request, so a failure or completion of this transaction can
     * later ask to stop with the same id.
     */
    private void launchTransaction(int serviceId, TransactionBundle txn) {
        Message msg = mServiceHandler.obtainMessage(EVENT_TRANSACTION_REQUEST);
        msg.arg1 = serviceId;
        msg.obj = txn;

        if (LogUtil.DEBUG_LOG) {
            LogUtil.v("launchTransaction: sending message " + msg);
        }
        mServiceHandler.sendMessage(msg);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Must match the data-saver check in onCreate so that stopForeground is only called when
        // startForeground was called.
        if (ApiHolder.getApis().getNetworkApi().isDataSaverOn()) {
            stopForeground(true);
        }
        // Set before posting the quit message so that any message handled from now on, other than
        // the quit, is dropped.
        mStopService = true;
        if (LogUtil.DEBUG_LOG) {
            LogUtil.v("Destroying TransactionService");
        }
        // Front of queue makes the quit run next, ahead of already queued requests and delayed
        // stop messages.
        mServiceHandler.sendMessageAtFrontOfQueue(mServiceHandler.obtainMessage(EVENT_QUIT));
    }

    /**
     * Posts a delayed request to stop the service.
     * @param cmd The command to send
     * @param startId The service id to stop
     */
    private void postStopSelfCmd(int cmd, int startId) {
        if (LogUtil.DEBUG_LOG) {
            StringBuilder builder = new StringBuilder();
            builder.append("postStopSelf, cmd ");
            builder.append(cmd);
            LogUtil.v(builder.toString());
        }
        // The cmd argument is only used for logging; the message sent is always
        // EVENT_STOP_SERVICE.
        Message msg = mServiceHandler.obtainMessage(EVENT_STOP_SERVICE);
        msg.arg1 = startId;
        // The 4000 ms delay gives other queued requests time to start work before stopIfIdle
        // checks whether all handlers are idle.
        mServiceHandler.sendMessageDelayed(msg, 4000);
    }

    /**
     * Handles an intent delivered to the service
     * @param miserInput The input intent
     * @param serviceId The service id to use
     */
    private void handleStartIntent(Intent miserInput, int serviceId) {
        // A do-while(false) block, so each break jumps straight to the end of the method and skips
        // the remaining steps.
        do {
            if (LogUtil.DEBUG_LOG) {
                String info = "onLaunchStartService: #" + serviceId + ": "
                        + miserInput.getExtras() + " intent=" + miserInput;
                LogUtil.v(info);
            }
            String action = miserInput.getAction();

            if (LogUtil.DEBUG_LOG) {
                LogUtil.v("onLaunchStartService: launch transaction by action: " + action);
            }

            // These actions process the pending messages stored in the database
            if ("android.intent.action.ACTION_ONBOOT".equals(action) ||
                    "android.intent.action.ACTION_ONCONNECTIVITY".equals(action) ||
                    "android.intent.action.ACTION_HANDLE_PENDING".equals(action) ||
                    "android.intent.action.ACTION_ONALARM".equals(action) ||
                    "android.intent.action.ACTION_SEND_TRANSACTION".equals(action) ||
                    "android.intent.action.ACTION_READREC_TRANSACTION".equals(action)) {

                // Send, read-report and alarm actions take only rows due by the current time. For
                // example, a row due in the future is left for a later alarm.
                long timeNow = System.currentTimeMillis();
                // Handle-pending, boot and connectivity actions pass Long.MAX_VALUE as the
                // "before" cutoff, the largest value possible, so no due time is excluded.
                if ("android.intent.action.ACTION_HANDLE_PENDING".equals(action) ||
                        "android.intent.action.ACTION_ONBOOT".equals(action) ||
                        "android.intent.action.ACTION_ONCONNECTIVITY".equals(action)) {
                    timeNow = Long.MAX_VALUE;
                }

                if (LogUtil.DEBUG_LOG) {
                    LogUtil.d("get pending messages before: " + timeNow);
                }

                try {
                    SomcPduPersister persister = SomcPduPersister.getSomcPduPersister(this);
                    // Try-with-resources closes the cursor on every exit path, including the early
                    // return and the breaks below.
                    try (Cursor cursor = persister.getPendingMessages(timeNow)) {
                        int msgType;
                        // Nothing pending: a retry is scheduled if the database still holds
                        // messages, and this startId is given a delayed stop.
                        if (cursor == null || 0 == cursor.getCount()) {
                            if (LogUtil.DEBUG_LOG) {
                                LogUtil.v("onStart: No pending messages. Stopping service.");
                            }
                            RetryScheduler.scheduleRetryJobIfPendingMessages(this);
                            postStopSelfCmd(EVENT_STOP_SERVICE, serviceId);
                            return;
                        } else {
                            if (LogUtil.DEBUG_LOG) {
                                LogUtil.v("onStart: cursor.count=" + cursor.getCount());
                            }

                            int idColumn = cursor.getColumnIndexOrThrow("msg_id");
                            int msgTypeIndex = cursor.getColumnIndexOrThrow("msg_type");
                            // Unlike the two columns above, a missing pending_sub_id column does
                            // not throw here, because getColumnIndex is used.
                            int pendingSubIndex = cursor.getColumnIndex("pending_sub_id");
                            boolean foundAtLeastOne = false;

                            List<Integer> activeSubscriptions =
                                    SubscriptionUtil.getInstance().getActiveSubscriptionIds();

                            // Each row can produce at most one TransactionBundle. All of them are
                            // queued under the same startId, and the one stop request for that
                            // startId is tied to whichever transaction finishes last.
                            while (cursor.moveToNext()) {
                                msgType = cursor.getInt(msgTypeIndex);
                                long messageId = cursor.getLong(idColumn);

                                Uri msgUri =
                                        ContentUris.withAppendedId(
                                                Telephony.Mms.CONTENT_URI, messageId
                                        );

                                // If the sub_id column in pending_msgs is invalid then try to get
                                // the sub_id from the pdu table.
                                int subId = (int) cursor.getLong(pendingSubIndex);
                                // A stored subscription id of -1 is resolved from the message
                                // itself through MessageUtil; rows that still do not map to an
                                // active subscription are skipped.
                                if (subId == -1) {
                                    subId = MessageUtil.getValidSubscriptionIdForMessage(
                                            getApplicationContext(), msgUri);
                                }
                                if (activeSubscriptions.contains(subId)) {
                                    TransactionBundle bundle = null;
                                    int transactionType;
                                    switch(msgType) {
                                        // A notification indication is only turned into a retrieve
                                        // transaction when auto-download is on for that
                                        // subscription. Otherwise it becomes
                                        // NOTIFICATION_TRANSACTION, which below produces no
                                        // bundle, so nothing is launched for it.
                                        case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND:
                                            boolean isAutoDownload = DownloadManager
                                                    .DownloadManagerHolder.INSTANCE.isAuto(subId);
                                            if (isAutoDownload) {
                                                transactionType = RETRIEVE_TRANSACTION;
                                            } else {
                                                transactionType = NOTIFICATION_TRANSACTION;
                                            }
                                            break;
                                        case PduHeaders.MESSAGE_TYPE_SEND_REQ:
                                            transactionType = SEND_TRANSACTION;
                                            break;
                                        case PduHeaders.MESSAGE_TYPE_READ_REC_IND:
                                            transactionType = READREC_TRANSACTION;
                                            break;
                                        default:
                                            LogUtil.w("Unrecognized MESSAGE_TYPE: " + msgType);
                                            transactionType = TRANSACTION_TYPE_ERROR;
                                            break;
                                    }
                                    switch (transactionType) {
                                        case RETRIEVE_TRANSACTION:
                                            int errorType = cursor.getInt(cursor
                                                    .getColumnIndexOrThrow("err_type"));
                                            // A retrieve is only retried when the error type is 0
                                            // or lies between 0 and ERR_TYPE_GENERIC_PERMANENT,
                                            // both exclusive. Rows at or above that permanent
                                            // threshold are left alone.
                                            if (errorType < Telephony.MmsSms.ERR_TYPE_GENERIC_PERMANENT &&
                                                    errorType > 0
                                                    ||
                                                    errorType == 0) {
                                                bundle = new TransactionBundle(transactionType, msgUri
                                                                != null ? msgUri.toString() : null);
                                            }
                                            break;
                                        case SEND_TRANSACTION:
                                        case READREC_TRANSACTION:
                                            bundle = new TransactionBundle(transactionType,
                                                    msgUri != null ? msgUri.toString() : null);
                                            break;
                                        case NOTIFICATION_TRANSACTION:
                                        case TRANSACTION_TYPE_ERROR:
                                        default:
                                            break;
                                    }
                                    // Only rows that produced a bundle count toward
                                    // foundAtLeastOne; the subscription is set on the bundle
                                    // before it is queued.
                                    if (bundle != null) {
                                        bundle.setSubscriptionId(subId);
                                        launchTransaction(serviceId, bundle);
                                        foundAtLeastOne = true;
                                    }
                                }
                            }
                            // If every row was skipped (inactive subscription, manual download,
                            // permanent error or unknown type), this request is treated the same
                            // as having no pending rows.
                            if (!foundAtLeastOne) {
                                if (LogUtil.DEBUG_LOG) {
                                    LogUtil.v("onStart: No pending messages for active sub ids."
                                            + " Stopping service.");
                                }
                                RetryScheduler.scheduleRetryJobIfPendingMessages(this);
                                postStopSelfCmd(EVENT_STOP_SERVICE, serviceId);
                                break;
                            }
                        }
                    }
                } catch (MmsException e) {
                    // A failure to read the database ends the request without posting a stop for
                    // this startId.
                    LogUtil.e("get pending messages failed", e);
                    break;
                }
                break;
            }

            Bundle extras = miserInput.getExtras();
            // Every other action is rejected; only notify and retrieve requests carry their
            // transaction data in the intent extras.
            if (!"android.intent.action.ACTION_NOTIFY_TRANSACTION".equals(action) &&
                    !"android.intent.action.ACTION_RETRIEVE_TRANSACTION".equals(action)) {
                LogUtil.w("onStart: Invalid action!");
                break;
            }
            if (extras == null) {
                LogUtil.e("bundle is null when action is :" + action);
                break;
            }
            // The bundle is rebuilt from the extras, so the "type", "uri" and other keys read in
            // createTransaction must already be present in them.
            TransactionBundle b = new TransactionBundle(extras);

            // A retrieve request has its subscription taken from the stored message URI,
            // overriding whatever subscription the extras carried.
            if ("android.intent.action.ACTION_RETRIEVE_TRANSACTION".equals(action)) {
                Uri messageUri = Uri.parse(b.getUri());
                int subId = MessageUtil.getValidSubscriptionIdForMessage(getApplicationContext(),
                        messageUri);
                b.setSubscriptionId(subId);
            }
            // Reached only for notify and retrieve intents that have extras; each of the early
            // breaks above leaves this startId without a stop request.
            launchTransaction(serviceId, b);
        } while(false);
    }

    /**
     * Reports how many transactions each handler is processing and how many are pending, plus
     * whether the boot receiver is enabled, and only when debug logging is on.
     */
    private void logNetworkHandlerState() {
        if (LogUtil.DEBUG_LOG) {
            for (int i = 0; i < mCurrentNetworks.size(); i++) {
                int subId = mCurrentNetworks.keyAt(i);
                MmsNetworkHandler handler = mCurrentNetworks.get(subId);
                if (handler != null) {
                    LogUtil.log("there are ").add(handler.mProcessing.size())
                            .add(" transactions processing on subscription ").add(subId)
                            .flushAsDebug();
                    LogUtil.log("there are ").add(handler.mPending.size())
                            .add(" transactions pending on subscription ").add(subId).flushAsDebug();
                }
            }

            boolean isEnabled =
                    ComponmentEnabler.getComponmentEnabledState(this, MmsBootRetryReceiver.class);
            LogUtil.d("MmsBootRetryReceiver is enabled? " + isEnabled);
        }
    }

    /**
     * Creates the transaction object
     * @param serviceId The service id to use
     * @param args The bundle to use
     * @return Returns the created transaction object
     */
    private Transaction createTransaction(int serviceId, TransactionBundle args)
            throws MmsException {
        // Explicit MMSC settings are only built when the bundle carries an "mmsc-url". Otherwise
        // null settings are passed to the transaction constructors.
        String mmsc = args.mBundle.getString("mmsc-url");

        TransactionSettings settings = null;
        if (mmsc != null) {
            settings = new TransactionSettings(
                    mmsc, args.mBundle.getString("proxy-address"),
                    args.mBundle.getInt("proxy-port"), args.getSubscriptionId());
        }
        final int subscriptionId = args.getSubscriptionId();

        Transaction transaction = null;
        // Uses the type codes defined at the top of this class. An unknown code only logs a
        // warning, returns null, and the caller then posts a stop.
        int transactionType = args.mBundle.getInt("type");
        if (LogUtil.DEBUG_LOG) {
            LogUtil.v("createTransaction: transactionType=" + transactionType);
        }
        String uri = args.getUri();

        switch (transactionType) {
            case RETRIEVE_TRANSACTION:
                boolean manualRequest = args.mBundle.getBoolean("manual_request", false);
                transaction = new RetrieveTransaction(
                        this, serviceId, settings, uri, manualRequest, subscriptionId);
                break;
            case SEND_TRANSACTION:
                transaction = new SendTransaction(
                        this, serviceId, settings, uri, subscriptionId);
                break;
            case NOTIFICATION_TRANSACTION:
                // A notification with a URI refers to a stored message. Without one, the
                // transaction is built from raw WAP push bytes in the bundle.
                if (uri != null) {
                    transaction = new NotificationTransaction(
                        this, serviceId, settings, uri, subscriptionId);
                } else {
                    // Missing push data leaves transaction null, so the caller's finally block
                    // posts a stop for this startId.
                    byte[] pushData = args.mBundle.getByteArray("mms-push-data");
                    if (pushData == null) {
                        LogUtil.e("Invalid PUSH data.");
                        break;
                    }
                    final boolean shouldParseContentDisposition =
                            MmsConfig.shouldParseContentDisposition(subscriptionId);
                    // Content-Disposition parsing follows the per-subscription MmsConfig setting
                    // for the subscription in the bundle.
                    PduParser parser = new PduParser(pushData, shouldParseContentDisposition);
                    GenericPdu pdu = parser.parse();
                    // Only a parsed PDU of type notification indication is accepted; any other PDU
                    // type or a parse failure leaves the result null.
                    if ((pdu != null)
                            && (pdu.getMessageType() == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND)) {
                        transaction = new NotificationTransaction(
                                this, serviceId, settings, (NotificationInd) pdu, subscriptionId);
                    } else {
                        LogUtil.e("Invalid PUSH data.");
                    }
                }
                break;
            case READREC_TRANSACTION:
                transaction = new ReadRecTransaction(
                    this, serviceId, settings, uri, subscriptionId);
                break;
            default:
                LogUtil.w("Invalid transaction type: " + transactionType);
                break;
        }
        return transaction;
    }

    /**
     * Only fills in a test handler when the static test map exists and no handler is registered
     * yet, so an existing handler is never replaced.
     */
    private void ensureTestNetworkHandler(int subscriptionId) {
        if (sTestMmsNetworks != null && mCurrentNetworks.get(subscriptionId) == null) {
            MmsNetworkHandler handler = sTestMmsNetworks.get(subscriptionId);
            if (handler != null) {
                mCurrentNetworks.put(subscriptionId, handler);
            }
        }
    }

    /**
     * Stops the service if idle
     * @param serviceId The service id to use
     */
    private void stopIfIdle(int serviceId) {
        // Work may have started since the delayed stop was posted, so idleness is checked again
        // when the message runs.
        if (isMmsNetworkHandlersIdle()) {
            // stopSelfResult only stops when serviceId is the most recent startId. For example,
            // with starts #1 and #2 received, a stop for #1 returns false and the service keeps
            // running until a stop for #2.
            boolean isServiceStopped = stopSelfResult(serviceId);
            if (LogUtil.DEBUG_LOG && isServiceStopped) {
                LogUtil.d("Service is stopped");
            }
            // The boot retry receiver is only disabled when the service actually stopped, which
            // mirrors the enabling in onStartCommand.
            if (isServiceStopped) {
                ComponmentEnabler.setComponmentEnabledState(
                        this, MmsBootRetryReceiver.class, false);
            }
        }
    }

    /**
     * Runs on the handler thread for each completed transaction, whatever its final state.
     */
    private void broadcastTransactionResult(Transaction transaction) {
        TransactionState state = transaction.mTransactionState;
        TransactionState.State transactionState = state.getState();
        Intent intent = new Intent("android.intent.action.TRANSACTION_COMPLETED_ACTION");
        // The state is sent as its enum ordinal, so receivers must decode it using the same
        // TransactionState.State order.
        intent.putExtra("state", transactionState.ordinal());

        // The content URI and the per-type side effects are only added when the transaction
        // succeeded.
        if (transactionState == TransactionState.State.SUCCESS) {
            Uri contentUri = state.getContentUri();
            intent.putExtra("uri", contentUri);
            switch(transaction.getType()) {
                // A successful send inserts one row with the current time into the MMS rate table,
                // using RateController's context.
                case SEND_TRANSACTION:
                    // Record the send time for rate limiting
                    RateController rateController = RateController.getInstance();
                    ContentValues values = new ContentValues(1);
                    values.put("sent_time", Long.valueOf(System.currentTimeMillis()));
                    SqliteWrapper.insert(rateController.mContext,
                            rateController.mContext.getContentResolver(),
                            Telephony.Mms.Rate.CONTENT_URI, values);
                    break;
                // A successful notification or retrieve removes any notification for that message
                // URI and then adds a received-message notification for the same URI.
                case NOTIFICATION_TRANSACTION:
                case RETRIEVE_TRANSACTION:
                    ApiHolder.getApis().getNotificationManagerProxy()
                            .removeSpecificNotification(state.getContentUri());
                    ApiHolder.getApis().getNotificationManagerProxy()
                            .add(state.getContentUri(), NotificationManagerApi.NotificationType.RECEIVED_MESSAGE, false);
                    break;
            }
        }
        if (LogUtil.DEBUG_LOG) {
            LogUtil.v("update: broadcast transaction result " + transactionState.name());
        }
        // The broadcast is sent for failed transactions as well; only the "uri" extra and the side
        // effects depend on success.
        sendBroadcast(intent);
    }

}
