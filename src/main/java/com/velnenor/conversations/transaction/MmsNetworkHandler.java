/*
 * Manages one subscription's cellular MMS network and the MMS transactions that need it.
 * handleTransaction drops duplicates, then runs each transaction on the shared executor (tracked
 * in mProcessing) or parks it in mPending while the network is requested. The NetworkCallback
 * methods drain mPending when the network becomes available and fail it when the network is lost.
 * A 60-second watchdog on the main looper also fails pending work if no network arrives.
 * Transactions get this handler through mNetworkHandler, and transactionChangedState removes them,
 * shows failure toasts, schedules retries and releases the network once both queues are empty.
 */
package com.velnenor.conversations.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.android.mms.DownloadManager;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.model.MessageUtil;
import com.sonyericsson.conversations.ui.util.ToastUtil;
import com.velnenor.conversations.debug.LogUtil;
import android.database.sqlite.SqliteWrapper;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Registered with ConnectivityManager as its own callback, so requesting and unregistering the
 * network both pass this instance.
 */
public final class MmsNetworkHandler extends ConnectivityManager.NetworkCallback {
    /**
     * Transactions handed to the executor whose result hasn't yet come back through
     * transactionChangedState; membership here is what separates a finished transaction from an
     * aborted one.
     */
    final LinkedBlockingQueue<Transaction> mProcessing = new LinkedBlockingQueue<>();
    /**
     * Transactions waiting for the network or for a free executor thread;
     * processPendingTransactions drains it in insertion order.
     */
    final LinkedBlockingQueue<Transaction> mPending = new LinkedBlockingQueue<>();
    private final NetworkRequest mMmsNetworkRequest;
    private final Context mContext;
    private final ConnectivityManager mConnectivityManager;
    private final TransactionService.ServiceHandler mServiceHandler;
    private final ThreadPoolExecutor mExecutor;
    /**
     * Cached APN settings, cleared on every new network request and rebuilt lazily by
     * getDefaultTransactionSettings under the same lock.
     */
    private TransactionSettings mDefaultTransactionSettings;
    private int mSubscriptionId = -1;
    /**
     * True while a network request is outstanding; onAvailable, onLost and stopUsingNetwork clear
     * it, and requestNetwork checks it so a request isn't made twice.
     */
    private boolean mNetworkRequested;
    /**
     * Null until onAvailable delivers a network and again after stopUsingNetwork; getNetworkStatus
     * reports UNKNOWN while it is null.
     */
    Network mCurrentNetwork;
    /**
     * Posted by requestNetwork and removed only when onAvailable sees a connected network; if it
     * fires, the callback is unregistered and every pending transaction is failed and handed to
     * retry.
     */
    private final Runnable mWatchDog = new Runnable() {
        @Override
        public void run() {
            stopUsingNetwork();
            markAllPendingTransactionsAsFailed();
        }
    };
    /**
     * Bound to the main looper, so the watchdog always runs on the main thread whatever thread
     * requested the network.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public MmsNetworkHandler(Context context, int subId, TransactionService.ServiceHandler
                             serviceHandler, ThreadPoolExecutor executor) {
        mContext = context;
        mSubscriptionId = subId;
        // The subscription id, as a string network specifier, ties the request to this
        // subscription's MMS-capable cellular network rather than any cellular network.
        mMmsNetworkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_MMS)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .setNetworkSpecifier(Integer.toString(subId))
                .build();
        mConnectivityManager = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mServiceHandler = serviceHandler;
        mExecutor = executor;
        if (LogUtil.DEBUG_LOG) {
            LogUtil.d("MmsNetworkHandler created for " + subId);
        }
    }

    /**
     * Does nothing when the network is already connected or a request is outstanding, so repeated
     * calls from handleTransaction and processPendingTransactions are harmless.
     */
    private void requestNetwork() {
        if (isNetworkAvailable() || mNetworkRequested) {
            return;
        }
        // Clearing the cached settings forces the APN name to be read again from whichever network
        // the new request yields.
        synchronized (this) {
            mDefaultTransactionSettings = null;
        }
        if (LogUtil.DEBUG_LOG) {
            LogUtil.d("Requesting network for subId " + mSubscriptionId);
        }
        // The watchdog is posted before the request, so a request that never completes still fails
        // the pending queue after 60 000 ms (60 s).
        mHandler.postDelayed(mWatchDog, 60_000);
        mConnectivityManager.requestNetwork(mMmsNetworkRequest, this);
        mNetworkRequested = true;
    }

    private void stopUsingNetwork() {
        try {
            // Unregistering a callback that isn't registered, for example when the watchdog fires
            // after an earlier stop, throws IllegalArgumentException, which is only logged here.
            mConnectivityManager.unregisterNetworkCallback(MmsNetworkHandler.this);
        } catch (IllegalArgumentException e) {
            LogUtil.w("Unregister network callback exception", e);
        }
        mCurrentNetwork = null;
        mNetworkRequested = false;
        if (LogUtil.DEBUG_LOG) {
            LogUtil.d("Stop using network");
        }
    }


    /**
     * Reports UNKNOWN when there is no current network, no ConnectivityManager, or no NetworkInfo
     * for the network; otherwise it reports the network's own state.
     */
    private NetworkInfo.State getNetworkStatus() {
        if (null == mCurrentNetwork || null == mConnectivityManager) {
            return NetworkInfo.State.UNKNOWN;
        }

        NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(mCurrentNetwork);
        return networkInfo != null
                ? networkInfo.getState()
                : NetworkInfo.State.UNKNOWN;
    }

    /**
     * Only CONNECTED counts as available; CONNECTING, SUSPENDED and every other state return
     * false.
     */
    private boolean isNetworkAvailable() {
        switch (getNetworkStatus()) {
            case CONNECTED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Drops a transaction already pending or running, lets a retrieve replace a pending
     * notification, and then routes it by the network state.
     */
    public void handleTransaction(Transaction transaction) {
        boolean isObsoletedRt = false;
        // Search through 'mPending' list for obsoleted transactions
        Iterator<Transaction> pendingIt = mPending.iterator();
        while (pendingIt.hasNext()) {
            Transaction pendingTrans = pendingIt.next();
            // An equivalent transaction already waiting means the new one is dropped, and the
            // processing queue isn't searched at all.
            if (pendingTrans.isEquivalent(transaction)) {
                if (LogUtil.DEBUG_LOG) {
                    LogUtil.v("Transaction already pending: " + transaction.mServiceId);
                }
                isObsoletedRt = true;
                break;
            } else if (pendingTrans instanceof NotificationTransaction
                    && transaction instanceof RetrieveTransaction) {
                // A pending notification made obsolete by this retrieve is removed so the retrieve
                // takes its place; the loop stops at the first such match.
                if (((NotificationTransaction) pendingTrans)
                        .isObsoletedBy((RetrieveTransaction) transaction)) {
                    if (LogUtil.DEBUG_LOG) {
                        LogUtil.v("Found NT in pending: "
                                + transaction.mServiceId);
                    }
                    // New RT, remove NT and replace it.
                    mPending.remove(pendingTrans);
                    break;
                }
            }
        }
        if (isObsoletedRt) {
            return;
        }
        // Search through 'mProcessing' list for obsoleted NTs
        Iterator<Transaction> processingIt = mProcessing.iterator();
        while (processingIt.hasNext()) {
            Transaction processingTransaction = processingIt.next();
            // An equivalent transaction already running is a duplicate and is dropped.
            if (processingTransaction.isEquivalent(transaction)) {
                if (LogUtil.DEBUG_LOG) {
                    LogUtil.v("Duplicated transaction: " + transaction.mServiceId);
                }
                isObsoletedRt = true;
                break;
            } else if (processingTransaction instanceof NotificationTransaction
                    && transaction instanceof RetrieveTransaction) {
                // A running notification made obsolete by this retrieve drops the retrieve only
                // when auto-download is on for this subscription; otherwise the retrieve goes
                // ahead.
                if (((NotificationTransaction) processingTransaction)
                        .isObsoletedBy((RetrieveTransaction) transaction)) {
                    DownloadManager downloadManager = DownloadManager.DownloadManagerHolder.
                            INSTANCE;
                    if (downloadManager.isAuto(mSubscriptionId)) {
                        if (LogUtil.DEBUG_LOG) {
                            LogUtil.v("Found NT in processing: "
                                    + transaction.mServiceId + ", auto = ON, skip RT!");
                        }
                        isObsoletedRt = true;
                        break;
                    }
                }
            }
        }
        if (isObsoletedRt) {
            return;
        }
        switch (getNetworkStatus()) {
            case CONNECTED:
                if (LogUtil.DEBUG_LOG) {
                    LogUtil.v("Network is connected.");
                }
                // A full executor parks the transaction in mPending, to be picked up when a
                // running transaction finishes.
                if (!processTransaction(transaction)) {
                    mPending.add(transaction);
                }
                break;
            case DISCONNECTING:
            case DISCONNECTED:
            case UNKNOWN:
                if (LogUtil.DEBUG_LOG) {
                    LogUtil.v("Network not initialized.\n" +
                            "Adding transaction to 'mPending' list: " + transaction);
                }
                // The setting defaults to 0 when absent, and 0 is read as airplane mode off.
                int airplaneModeSettings = Settings.Global.getInt(mContext.getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON, 0);
                boolean isAirplaneOff = (airplaneModeSettings == 0);
                // The network is requested if the network API reports a connection or airplane
                // mode is off; if neither holds, only a retry job is scheduled and the transaction
                // isn't kept in mPending.
                boolean isMobileDataEnabled = ApiHolder.getApis().getNetworkApi()
                        .isNetworkConnected() || isAirplaneOff;
                if (isMobileDataEnabled) {
                    requestNetwork();
                } else {
                    if (LogUtil.DEBUG_LOG) {
                        LogUtil.v("Can't request network, retry when it is available");
                    }
                    RetryScheduler.scheduleJob(mContext, 0, 1);
                    break;
                }
                // Reached only after requestNetwork, so the queued transaction is drained by
                // onAvailable or failed by the watchdog or onLost.
                mPending.add(transaction);
                break;
            case CONNECTING:
                if (LogUtil.DEBUG_LOG) {
                    LogUtil.v("Network is connecting.\n"
                            + "Adding transaction to 'mPending' list: " + transaction);
                }
                mPending.add(transaction);
                break;
            // A suspended network doesn't queue the transaction; only the retry job is scheduled.
            case SUSPENDED:
                if (LogUtil.DEBUG_LOG) {
                    LogUtil.v("Network is suspended.\n" +
                            "Ignoring transaction " + transaction);
                }
                RetryScheduler.scheduleJob(mContext.getApplicationContext(), 0, 1);
                break;
            default:
                LogUtil.e("Network is not in a valid state");
                mPending.add(transaction);
                break;
        }
    }

    /**
     * Adding transaction to mProcessing list if it's not full.
     *
     * @param transaction the transaction
     * @return true if we added the transaction to mProcessing list. Otherwise return false.
     */
    private boolean processTransaction(Transaction transaction) {
        //If there is space in processing queue, add transaction to processing queue and pick it up
        if (mExecutor.getActiveCount() < mExecutor.getMaximumPoolSize()) {
            if (LogUtil.DEBUG_LOG) {
                LogUtil.v("Adding transaction to 'mProcessing' list: " + transaction);
            }
            // The back reference lets the running transaction reach this handler to report its
            // result.
            transaction.mNetworkHandler = this;
            // Added before execute so a transaction that finishes at once finds itself in
            // mProcessing and isn't treated as aborted.
            mProcessing.add(transaction);
            if (LogUtil.DEBUG_LOG) {
                LogUtil.v("Executing transaction " + transaction);
            }
            try {
                mExecutor.execute(transaction);
                return true;
            } catch (RejectedExecutionException e) {
                mProcessing.remove(transaction);
                LogUtil.e("Threadpool Executor is Full - " + e.getLocalizedMessage());
            }
        }
        if (LogUtil.DEBUG_LOG) {
            LogUtil.v("mProcessing reaches max, adding transaction to 'mPending' list: "
                    + transaction);
        }
        // False leaves the caller to keep the transaction pending.
        return false;
    }

    /**
     * Starts pending transactions in order while the executor has room, or requests the network
     * first if it isn't connected.
     */
    private void processPendingTransactions() {
        // If the pending list is empty no actions are needed
        if (mPending.isEmpty()) {
            return;
        }
        if (!isNetworkAvailable()) {
            if (!mNetworkRequested) {
                requestNetwork();
            }
            return;
        }
        Iterator<Transaction> pendingIt = mPending.iterator();
        while (pendingIt.hasNext()) {
            Transaction current = pendingIt.next();
            // Processing is full, stop processing pending transactions
            if (!processTransaction(current)) {
                break;
            }
            // Removed only after a successful hand-off, so a transaction refused by a full
            // executor stays at the head for the next drain.
            pendingIt.remove();
        }
    }

    private void markAllPendingTransactionsAsFailed() {
        // Runs on a background thread because each failure writes to a content provider.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Iterator<Transaction> pendingIt = mPending.iterator();
                while (pendingIt.hasNext()) {
                    Transaction transaction = pendingIt.next();
                    // Each transaction leaves the queue before it is marked, so mPending is empty
                    // once the loop ends.
                    pendingIt.remove();
                    transaction.mTransactionState.setState(TransactionState.State.FAILED);
                    if (transaction instanceof SendTransaction) {
                        Uri contentUri = ((SendTransaction) transaction).mSendReqURI;
                        transaction.mTransactionState.setContentUri(contentUri);
                        ContentValues values = new ContentValues(1);
                        // The send request's row gets this response-status value, and its URI
                        // becomes the state's content URI so scheduleRetry below has a row to act
                        // on.
                        values.put("resp_st", 134);
                        SqliteWrapper.update(mContext, mContext.getContentResolver(), contentUri,
                                values, null, null);
                    } else if (transaction instanceof RetrieveTransaction) {
                        Uri contentUri = ((RetrieveTransaction) transaction).mUri;

                        // Retrieves are marked through the download manager with this state value
                        // for this subscription.
                        DownloadManager.DownloadManagerHolder.INSTANCE.markState(contentUri,
                                128, mSubscriptionId);
                    }
                    // Retry is scheduled for every failed pending transaction; scheduleRetry skips
                    // any whose state has no content URI.
                    scheduleRetry(transaction);
                }
            }
        });
    }

    /**
     * Idle means nothing is waiting and nothing is running; both callers of stopUsingNetwork
     * inside transactionChangedState depend on this check.
     */
    public boolean isIdle() {
        return (mPending.isEmpty() && mProcessing.isEmpty());
    }

    /**
     * Handles a transaction's reported result; only a transaction still in mProcessing gets
     * toasts, retry and the service message, while one that is missing is treated as aborted.
     */
    public void transactionChangedState(Transaction transaction) {
        TransactionState.State state = transaction.mTransactionState.getState();
        int serviceId = transaction.mServiceId;
        if (LogUtil.DEBUG_LOG) {
            LogUtil.v("Update transaction " + serviceId);
        }
        // Finished transactions are removed from the processing list; a transaction
        // that is no longer there was aborted.
        if (mProcessing.remove(transaction)) {
            switch (state) {
                case SUCCESS:
                    if (LogUtil.DEBUG_LOG) {
                        LogUtil.v("Transaction complete: " + serviceId);
                    }
                    break;
                case FAILED:
                    if (LogUtil.DEBUG_LOG) {
                        LogUtil.v("Transaction failed: " + serviceId);
                    }
                    //show failure toast and schedule a retry
                    switch (transaction.getType()) {
                        case 0:
                        case 1:
                            ToastUtil.showLongToastAtTop(mContext, R.string
                                    .conversations_strings_cannot_download_txt);
                            break;
                        case 2:
                            ToastUtil.showLongToastAtTop(mContext,
                                    R.string.conversations_strings_message_queued_txt);
                            break;
                    }
                    // Only notification and retrieve transactions carry a URI here, so only their
                    // thread id is updated.
                    Uri uri = null;
                    if (transaction instanceof NotificationTransaction) {
                        uri = ((NotificationTransaction) transaction).mUri;
                    } else if (transaction instanceof RetrieveTransaction) {
                        uri = ((RetrieveTransaction) transaction).mUri;
                    }
                    if (uri != null) {
                        if (LogUtil.DEBUG_LOG) {
                            LogUtil.d("Updating MMS ThreadId - uri = " + uri +
                                    " Transaction Type = " + transaction.toString());
                        }
                        MessageUtil.updateMmsThreadId(mContext, uri);
                    }
                    scheduleRetry(transaction);
                    break;
                default:
                    if (LogUtil.DEBUG_LOG) {
                        LogUtil.v("Transaction is in a bad state: " + serviceId +
                                " " + state.name());
                    }
                    break;
            }

            // A freed executor slot is used to drain pending work; if nothing is left, the network
            // is released.
            if (isIdle()) {
                stopUsingNetwork();
            } else {
                processPendingTransactions();
            }
            // dispatchMessage calls the handler directly on the current thread rather than posting
            // the message to its queue.
            mServiceHandler.dispatchMessage(mServiceHandler.obtainMessage(5, transaction));
            return;
        } else {
            if (LogUtil.DEBUG_LOG) {
                LogUtil.v("Aborted transaction " + serviceId +
                        " posted result: " + state.name());
            }
            if (isIdle()) {
                if (LogUtil.DEBUG_LOG) {
                    LogUtil.d("Stopping network usage as there isn't any transaction left to "
                                    + "process");
                }
                stopUsingNetwork();
            }
        }
    }

    /**
     * Without a content URI nothing happens, including the retry-job check in the finally block.
     */
    private void scheduleRetry(Transaction transaction) {
        if (LogUtil.DEBUG_LOG) {
            LogUtil.d("Scheduling retry for transaction " + transaction.mId);
        }
        Uri uri = transaction.mTransactionState.getContentUri();
        if (uri != null) {
            try {
                boolean isManual = false;
                // Only retrieve transactions can be manual; every other type passes false.
                if (transaction instanceof RetrieveTransaction) {
                    RetrieveTransaction retrieveTransaction = (RetrieveTransaction) transaction;
                    isManual = retrieveTransaction.mManualRequest;
                }
                TransactionInvokeProviderWrapper.scheduleRetry(mContext, uri, isManual,
                        transaction.mPermanentError);
            } finally {
                // Make sure the retry job timer is running.
                RetryScheduler.scheduleRetryJobIfPendingMessages(mContext);
            }
        }
    }

    /**
     * Clears the request flag, then either drains pending work on a connected network or drops the
     * pending queue and schedules a retry job.
     */
    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        mNetworkRequested = false;
        mCurrentNetwork = network;
        if (LogUtil.DEBUG_LOG) {
            LogUtil.d("Network for subscription " + mSubscriptionId + " Connected :"
                    +  isNetworkAvailable());
        }
        if (!isNetworkAvailable()) {
            // In this branch the watchdog stays posted, and the queued transactions are dropped
            // without being marked failed.
            mPending.clear();
            RetryScheduler.scheduleJob(mContext, 0, 1);
        } else {
            // A connected network cancels the watchdog and any scheduled retry before draining
            // mPending.
            mHandler.removeCallbacks(mWatchDog);
            RetryScheduler.cancelRetry(mContext.getApplicationContext());
            processPendingTransactions();
        }
    }

    /**
     * Fails and reschedules only pending transactions; running ones in mProcessing report their
     * own results through transactionChangedState.
     */
    @Override
    public void onLost(Network network) {
        super.onLost(network);
        mNetworkRequested = false;
        LogUtil.w("Network for subscription " + mSubscriptionId + " lost connection.");
        markAllPendingTransactionsAsFailed();
    }

    /**
     * Synchronized with the reset in requestNetwork; the APN name comes from the current network's
     * extra info and stays null without a network, and the settings are cached until the next
     * network request.
     */
    public synchronized TransactionSettings getDefaultTransactionSettings() {
        if (mDefaultTransactionSettings != null) {
            return mDefaultTransactionSettings;
        }
        String defaultApnName = null;
        if (mCurrentNetwork != null && mConnectivityManager != null) {
            NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(mCurrentNetwork);
            if (networkInfo != null) {
                defaultApnName = networkInfo.getExtraInfo();
            }
        }
        mDefaultTransactionSettings = new TransactionSettings(mContext,
                mSubscriptionId, defaultApnName);
        if (LogUtil.DEBUG_LOG) {
            LogUtil.d("Subscription Id: " + mSubscriptionId +
                    " Default APN Name: " + defaultApnName +
                    " APN Size: " + mDefaultTransactionSettings.getApns().size());
        }
        return mDefaultTransactionSettings;
    }
}
