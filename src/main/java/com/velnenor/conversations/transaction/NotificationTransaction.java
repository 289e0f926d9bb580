/*
 * Downloads one incoming MMS announced by an M-Notification.ind and reports the result to the MMSC
 * with an M-NotifyResp.ind. Both constructors leave the same three things set: the stored
 * notification URI, the NotificationInd, and a transaction id taken from its transaction-id bytes.
 * One constructor loads a notification that is already stored; the other persists a new one. run
 * then does one of two things: it defers the message for a manual download, or it fetches the
 * M-Retrieve.conf by trying each APN in turn and persists it over the notification. The finally
 * block always records the content URI, turns any state other than SUCCESS into FAILED, and calls
 * notifyNetworkHandler.
 */
package com.velnenor.conversations.transaction;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.mms.DownloadManager;
import com.android.mms.MmsConfig;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.NotifyRespInd;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduParser;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.data.SomcPduPersister;
import com.sonyericsson.conversations.model.MessageUtil;
import com.sonyericsson.conversations.notifications.NotificationManagerApi;
import com.sonyericsson.provider.MmsMessageUtil;
import com.velnenor.conversations.debug.LogUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Transaction responsible for handling notifications
 */
public final class NotificationTransaction extends Transaction {

    /**
     * Points at the stored notification. After a successful retrieval, run replaces it with the
     * URI returned for the persisted M-Retrieve.conf, and finally records whichever value it holds
     * at that point.
     */
    Uri mUri;
    /**
     * Supplies the transaction id, and the Content-Location that the download, the notify response
     * and isObsoletedBy all rely on.
     */
    private NotificationInd mNotificationInd;

    /**
     * Loads a notification that is already stored at uriString. A load failure is logged and
     * rethrown as an IllegalArgumentException with no message, so no transaction is built without
     * its NotificationInd. The cast throws ClassCastException if the stored PDU is of another
     * type.
     */
    public NotificationTransaction(Context context, int serviceId,
                                   TransactionSettings connectionSettings, String uriString, int subscriptionId) {
        super(context, serviceId, connectionSettings, subscriptionId);
        mUri = Uri.parse(uriString);
        try {
            SomcPduPersister persister = SomcPduPersister.getSomcPduPersister(context);
            mNotificationInd = (NotificationInd) persister.load(mUri);
        } catch (MmsException e) {
            LogUtil.e("Failed to load NotificationInd from: " + uriString, e);
            throw new IllegalArgumentException();
        }
        mId = new String(mNotificationInd.getTransactionId(), StandardCharsets.UTF_8);
    }

    /**
     * Constructs NotificationTransaction object. This persists the notification and
     * fetches transactionId from it.
     * @param context context
     * @param serviceId service id
     * @param connectionSettings connection settings
     * @param ind ind
     * @param subscriptionId subscription id
     */
    public NotificationTransaction(
            Context context, int serviceId, TransactionSettings connectionSettings,
            NotificationInd ind, int subscriptionId) {

        super(context, serviceId, connectionSettings, subscriptionId);

        try {
            SomcPduPersister persister = SomcPduPersister.getSomcPduPersister(context);
            // The group MMS setting and this subscription's auto-download flag are passed to the
            // persister. mUri is assigned only if persisting succeeds; an MmsException aborts
            // construction with IllegalArgumentException.
            mUri = persister.persistMmsNotification(ind, MmsConfig.getGroupMmsEnabled(),
                    DownloadManager.DownloadManagerHolder.INSTANCE.isAuto(subscriptionId));
        } catch (MmsException e) {
            LogUtil.e("Failed to save NotificationInd in constructor.", e);
            throw new IllegalArgumentException();
        }

        // The caller's ind is kept as it is rather than reloaded from the URI just written.
        mNotificationInd = ind;
        mId = new String(ind.getTransactionId(), StandardCharsets.UTF_8);
    }

    @Override
    public final int getType() {
        // PushReceiver passes this same value, 0, as the "type" extra when it starts
        // TransactionService for a notification.
        return 0;
    }

    /**
     * The auto-download flag is read once and then steers every later branch, including the
     * finally block. Default settings from the network handler are filled in when none were given,
     * so both APN loops see a non-null mTransactionSettings. Runtime exceptions propagate only
     * after finally has run; checked exceptions are logged and mark the run as failed.
     */
    @Override
    public final void run() {
        DownloadManager downloadManager = DownloadManager.DownloadManagerHolder.INSTANCE;
        boolean autoDownload = downloadManager.isAuto(mSubscriptionId);
        boolean failedWithException = false;
        try {
            if (mTransactionSettings == null) {
                mTransactionSettings = mNetworkHandler.getDefaultTransactionSettings();
            }
            // On the manual-download path, the return still runs the finally block. That block
            // sets SUCCESS unless sendNotifyRespInd threw, in which case the state becomes FAILED
            // and the download state is marked with 130.
            if (!autoDownload) {
                // Fill out content URI with thread id so that put processed
                // message to correct thread.
                MessageUtil.updateMmsThreadId(mContext, mUri);
                ApiHolder.getApis().getNotificationManagerProxy().add(
                        mUri,
                        NotificationManagerApi.NotificationType.RECEIVED_MESSAGE,
                        false);

                // Leave the message waiting for a manual download.
                downloadManager.markState(mUri, 128, autoDownload);

                // Send M-NotifyResp.ind to report STATUS_DEFERRED.
                sendNotifyRespInd(PduHeaders.STATUS_DEFERRED);
                notifyNetworkHandler();
                return;
            }
            if (mNotificationInd.getMessageType() == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND) {
                MmsMessageUtil.updateReadStatus(mContext, mUri);
            }
            // Change state of download to Downloading.
            downloadManager.markState(mUri, 129, autoDownload);

            byte[] retrievedPdu = null;

            // Retrieve the message from the MMSC
            String contentLocationUri = getContentLocationUri();
            // The checked exception skips both the retrieval and the notify response. The finally
            // block then marks the run FAILED unless its state was already SUCCESS.
            if (contentLocationUri == null) {
                throw new MmsException("Content-Location may not be null.");
            }
            boolean succeeded = false;
            // APNs are tried in order until one answers HTTP 200, and that APN is moved to the top
            // of the list. A non-200 reply or an IOException just moves on to the next APN;
            // IOExceptions are logged only in debug builds.
            for (TransactionSettings.MmsApn apn : mTransactionSettings.getApns()) {
                try {
                    HttpUtils.SimpleResponse response = getPdu(contentLocationUri, apn);
                    if (response.mResponseCode == 200) {
                        retrievedPdu = response.mData;
                        succeeded = true;
                        // Set who worked.
                        mTransactionSettings.moveApnToTop(apn);
                        break;
                    } else {
                        LogUtil.w("Server responded with HTTP " + response.mResponseCode);
                    }
                } catch (IOException e) {
                    if (LogUtil.DEBUG_LOG) {
                        LogUtil.d("IOException for APN: " + apn.mServiceCenter + " :" + e);
                    }
                }
            }
            // With no successful APN, retrievedPdu stays null, so the code below sends
            // STATUS_DEFERRED. The FAILED state set here stops that deferral from being counted as
            // success.
            if (!succeeded) {
                // All APNs failed or timed out
                mTransactionState.setState(TransactionState.State.FAILED);
            }

            // Parsed PDU object of retrieved data
            GenericPdu parsedPdu = null;

            // Type of response to send: PduHeaders.STATUS_RETRIEVED,
            // PduHeaders.STATUS_DEFERRED or PduHeaders.STATUS_UNRECOGNIZED
            int responseType = PduHeaders.STATUS_UNRECOGNIZED;

            if (retrievedPdu != null) {
                // Parse M-Retrieve.conf
                PduParser parser = new PduParser(retrievedPdu,
                        MmsConfig.shouldParseContentDisposition(
                                mSubscriptionId));
                parsedPdu = parser.parse();

                // Only a parsed M-Retrieve.conf is persisted. The persister receives the
                // notification URI and returns the URI the message now lives at, and this
                // subscription id is then stored on it. Any other parse result keeps
                // STATUS_UNRECOGNIZED and sets FAILED.
                if (parsedPdu != null
                        && parsedPdu.getMessageType() == PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF) {
                    SomcPduPersister persister = SomcPduPersister.getSomcPduPersister(mContext);
                    boolean groupMmsEnabled = MmsConfig.getGroupMmsEnabled();
                    MmsConfig.getUseSCTimestamp();
                    mUri = persister.persistMmsRetrievedContent(parsedPdu, mUri, groupMmsEnabled);
                    MessageUtil.updateSubscriptionId(mContext, mUri, mSubscriptionId);
                    responseType = PduHeaders.STATUS_RETRIEVED;
                } else {
                    // Invalid M-Retrieve.conf
                    LogUtil.e("Invalid M-RETRIEVE.CONF PDU.");
                    mTransactionState.setState(TransactionState.State.FAILED);
                }
            } else {
                // No data received
                responseType = PduHeaders.STATUS_DEFERRED;
            }

            // Check the setState(SUCCESS) is not override by
            // the setState(FAILED)
            if (responseType == PduHeaders.STATUS_RETRIEVED) {
                // A retrieval sets SUCCESS even over an earlier FAILED. A deferral becomes SUCCESS
                // only while the state is still INITIALIZED, so a deferral after every APN failed
                // stays FAILED.
                mTransactionState.setState(TransactionState.State.SUCCESS);
            } else if (responseType == PduHeaders.STATUS_DEFERRED &&
                    mTransactionState.getState() == TransactionState.State.INITIALIZED) {
                mTransactionState.setState(TransactionState.State.SUCCESS);
            }

            // Report the retrieval status to the MMSC.
            sendNotifyRespInd(responseType);
        } catch (RuntimeException e) {
            // The exception is rethrown unchanged, but the finally block still stores the URI,
            // fixes the state and notifies the handler first.
            throw e;
        } catch (Exception e) {
            if (LogUtil.DEBUG_LOG) {
                LogUtil.e(Log.getStackTraceString(e));
            } else {
                LogUtil.e(Log.getStackTraceString(e));
            }
            // Fill the state if any exception occurred.
            failedWithException = true;
        } finally {
            // update transaction state
            mTransactionState.setContentUri(mUri);
            if (!autoDownload) {
                // On the manual path, the outcome depends only on whether a checked exception was
                // caught, and it overrides any state set earlier.
                mTransactionState.setState(failedWithException
                        ? TransactionState.State.FAILED
                        : TransactionState.State.SUCCESS);
            }

            if (mTransactionState.getState() != TransactionState.State.SUCCESS) {
                // Any state other than SUCCESS, including the initial one, is normalised to
                // FAILED, and the download state is marked with 130.
                mTransactionState.setState(TransactionState.State.FAILED);
                downloadManager.markState(mUri, 130, autoDownload);

                LogUtil.e("NotificationTransaction failed.");
            }
            // Called last, so the handler sees the final state and content URI.
            notifyNetworkHandler();
        }
    }

    /**
     * Get content location uri
     * @return content location uri
     */
    private String getContentLocationUri() {
        byte[] rawLocation = mNotificationInd.getContentLocation();
        // A missing header yields null. run turns that into an MmsException, and sendNotifyRespInd
        // passes it as is to TransactionUtil.getMmscFromContentUrl.
        if (rawLocation == null) {
            return null;
        }
        return new String(rawLocation, StandardCharsets.UTF_8);
    }

    /**
     * Sends M-NotifyRespInd with response status
     * @param resp M-NotifyRespInd response status
     * @throws MmsException
     * @throws IOException
     */
    private void sendNotifyRespInd(int resp) throws MmsException, IOException {
        // Create the M-NotifyRespInd.
        NotifyRespInd notifyRespInd = new NotifyRespInd(
                MmsConfig.getMmsVersion(),
                mNotificationInd.getTransactionId(),
                resp);

        // lastException keeps only the most recent IOException, so when no APN connects the caller
        // sees the last failure. When every attempt connected but none returned HTTP 200, a
        // generic IOException is thrown instead.
        IOException lastException = null;
        boolean delivered = false;
        String mmsc = null;
        try {
            // The MMSC comes from the Content-Location URL when that works. If it throws
            // IOException, mmsc stays null and the overload without a URL is used for each APN.
            mmsc = TransactionUtil.getMmscFromContentUrl(getContentLocationUri());
        } catch (IOException e) {
            // Fall back to the APN's MMSC.
        }
        // The response PDU is composed once and the same bytes are reused for every APN attempt.
        byte[] responseData = new PduComposer(mContext, notifyRespInd).make();
        for (TransactionSettings.MmsApn apn : mTransactionSettings.getApns()) {
            try {
                HttpUtils.SimpleResponse response = mmsc == null
                        ? sendPdu(responseData, apn)
                        : sendPdu(mmsc, responseData, apn);
                if (response.mResponseCode == 200) {
                    delivered = true;
                    // Set who worked.
                    mTransactionSettings.moveApnToTop(apn);
                    break;
                }
            } catch (IOException e) {
                lastException = e;
            }
        }
        if (!delivered) {
            if (lastException != null) {
                // No APNs were able to connect
                throw lastException;
            } else {
                // Connected, but server responded with failure code
                throw new IOException("Failed to send");
            }
        }
    }

    /**
     * Returns if the NotificationTransaction is pointing to the same message
     * as the RetrieveTransaction (if they are obsoleted)
     *
     * @param transaction a RetrieveTransaction
     * @return true if the transactions are obsoleted
     */
    public final boolean isObsoletedBy(RetrieveTransaction transaction) {
        // Compares the UTF-8 decoded Content-Location with the retrieve transaction's id. For
        // example, a location L matches a RetrieveTransaction whose mId equals L exactly. A
        // notification with no Content-Location is never obsoleted.
        byte[] rawLocation = mNotificationInd.getContentLocation();
        if (rawLocation != null) {
            return new String(rawLocation, StandardCharsets.UTF_8).equals(transaction.mId);
        }
        return false;
    }
}
