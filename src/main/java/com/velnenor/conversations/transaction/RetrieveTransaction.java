/*
 * Downloads the MMS message announced by a stored notification row, stores it, deletes the
 * notification and acknowledges receipt to the MMSC. The constructor looks up the content location
 * for the notification URI and uses it as the transaction id. run() fetches the PDU over each
 * configured APN in turn until one answers HTTP 200, parses it as a retrieve confirmation and
 * persists it unless it is a duplicate. The state lives in the inherited mTransactionState, which
 * the finally block turns into FAILED whenever SUCCESS was not reached, before it always calls
 * notifyNetworkHandler.
 */
package com.velnenor.conversations.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;

import com.android.mms.DownloadManager;
import com.android.mms.MmsConfig;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.AcknowledgeInd;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.RetrieveConf;
import com.sonyericsson.conversations.data.SomcPduPersister;
import com.sonyericsson.conversations.model.MessageUtil;
import com.sonyericsson.conversations.notifications.MarkAsReadNotificationActionService;
import com.sonyericsson.provider.MmsMessageUtil;
import com.velnenor.conversations.debug.LogUtil;
import android.database.sqlite.SqliteWrapper;

import java.io.IOException;

/**
 * This transaction downloads the MMS message announced by a stored M-Notification.ind
 * and acknowledges it to the MMS network with an M-Acknowledge.ind.
 */
public final class RetrieveTransaction extends Transaction {
    /**
     * URI of the notification row: it is marked downloading or failed, deleted once a PDU is
     * parsed, and reported as the content URI on failure.
     */
    final Uri mUri;
    /**
     * Read from the provider row for mUri; it is the URL the PDU is fetched from, it is copied
     * onto the stored message, and it yields the MMSC the acknowledgement goes to.
     */
    private final String mContentLocation;
    /**
     * True when the user tapped Download; it starts the mark-as-read service and sets READ to 1 on
     * the stored message.
     */
    final boolean mManualRequest;

    public RetrieveTransaction(Context context, int subId, TransactionSettings settings,
            String uriString, boolean isManualRequest, int oem) throws MmsException {
        super(context, subId, settings, oem);
        // Only content URIs are accepted, so a raw content-location string is rejected before any
        // provider lookup; a null uriString throws NullPointerException here.
        if (!uriString.startsWith("content://")) {
            throw new IllegalArgumentException(
                    "Initializing from X-Mms-Content-Location is abandoned!");
        }
        mUri = Uri.parse(uriString);
        mContentLocation = TransactionInvokeProviderWrapper.getContentLocation(context, mUri);
        // The inherited transaction id is the download URL, not the row URI.
        mId = mContentLocation;
        mManualRequest = isManualRequest;
    }

    @Override
    public void run() {
        try {
            if (mManualRequest) {
                // Marks a message as read when user manually tapped on "Download" button.
                Intent intent = new Intent(mContext, MarkAsReadNotificationActionService.class);
                intent.setAction(
                        MarkAsReadNotificationActionService.INTENT_ACTION_MARK_AS_READ);
                intent.putExtra(
                        MarkAsReadNotificationActionService.INTENT_EXTRA_MESSAGE_URI, mUri);
                mContext.startService(intent);
            }

            // Settings may arrive null; the handler's defaults are used before the MMSC check.
            if (mTransactionSettings == null) {
                mTransactionSettings = mNetworkHandler.getDefaultTransactionSettings();
            }

            // Returning here still runs the finally block, so the notification is marked failed
            // and the handler is notified.
            if (!mTransactionSettings.isMmscSet()) {
                LogUtil.e("MMSC is Empty");
                return;
            }

            // Mark the notification message as downloading (129)
            DownloadManager.DownloadManagerHolder.INSTANCE.markState(
                    mUri, 129, mSubscriptionId);

            // Send GET request to MMSC through the first working APN and parse M-Retrieve.conf.
            RetrieveConf retrieveConf = null;
            TransactionSettings.MmsApn usedApn = null;
            // APNs are tried in list order; a non-200 reply or an IOException moves on to the next
            // one, while the first success is moved to the top of the list so later transactions
            // try it first.
            for (TransactionSettings.MmsApn settingsApn : mTransactionSettings.getApns()) {
                try {

                    HttpUtils.SimpleResponse httpResponse = getPdu(mContentLocation, settingsApn);
                    if (httpResponse.mResponseCode == 200) {
                        boolean parseContentDisposition = MmsConfig
                                .shouldParseContentDisposition(mSubscriptionId);
                        // If parse() returns null, usedApn is still set but retrieveConf stays
                        // null, so the check after the loop throws MmsException rather than
                        // IOException.
                        RetrieveConf tempConf = (RetrieveConf) new PduParser(
                                httpResponse.mData, parseContentDisposition).parse();
                        mTransactionSettings.moveApnToTop(settingsApn);
                        retrieveConf = tempConf;
                        usedApn = settingsApn;
                        break;
                    } else if (LogUtil.DEBUG_LOG) {
                        String err = "Server responded with HTTP " + httpResponse.mResponseCode;
                        LogUtil.d(err);
                    }
                } catch (IOException ioe) {
                    if (LogUtil.DEBUG_LOG) {
                        LogUtil.d("IOException on connecting with APN: "
                                + settingsApn.mServiceCenter + " : " + ioe);
                    }
                }
            }
            // No APN answered 200, which is told apart from a 200 reply whose body could not be
            // parsed.
            if (usedApn == null) {
                throw new IOException("No working APN");
            }
            if (retrieveConf == null) {
                throw new MmsException("Invalid M-Retrieve.conf PDU.");
            }

            // Check if the transaction is already retrieved.
            if (MmsMessageUtil.isDuplicateMessage(mContext, retrieveConf)) {
                // A duplicate is recorded as FAILED against the notification URI; the notification
                // is still deleted and the acknowledgement still sent.
                mTransactionState.setState(TransactionState.State.FAILED);
                mTransactionState.setContentUri(mUri);
            } else {
                SomcPduPersister p = SomcPduPersister.getSomcPduPersister(mContext);
                boolean groupMmsEnabled = MmsConfig.getGroupMmsEnabled();
                MmsConfig.getUseSCTimestamp();
                // Returns the URI of the newly stored message, which becomes the success content
                // URI and the target of the updates below.
                Uri uri = p.persistMmsRetrievedContent(
                        retrieveConf, mUri, groupMmsEnabled);

                // The transaction is succeeded. Record the successful response
                // into the TransactionState information.
                mTransactionState.setState(TransactionState.State.SUCCESS);
                mTransactionState.setContentUri(uri);

                // Keep the content location on the persisted message
                ContentValues values = new ContentValues(1);
                values.put(Telephony.Mms.CONTENT_LOCATION, mContentLocation);
                // The message the user asked for is read, as its notification was marked above.
                if (mManualRequest) {
                    values.put(Telephony.Mms.READ, 1);
                }
                SqliteWrapper.update(mContext, mContext.getContentResolver(),
                        uri, values, null, null);

                // Runs after the content update, on the stored message rather than the
                // notification.
                MessageUtil.updateSubscriptionId(mContext, uri, mSubscriptionId);
            }
            // Remove the notification message
            SqliteWrapper.delete(mContext, mContext.getContentResolver(), mUri, null, null);

            String ackMmscUrl;
            try {
                // An IOException here leaves the URL null, which sends the acknowledgement to the
                // default MMSC below.
                ackMmscUrl = TransactionUtil.getMmscFromContentUrl(mContentLocation);
            } catch (IOException e) {
                ackMmscUrl = null;
            }

            // Send ACK to the Proxy-Relay to indicate we have got the message
            byte[] transactionId = retrieveConf.getTransactionId();
            // With no transaction id in the retrieve confirmation, no acknowledgement is sent.
            if (null != transactionId) {
                AcknowledgeInd acknowledgeInd2 = new AcknowledgeInd(MmsConfig.getMmsVersion(),
                        transactionId);

                if (TextUtils.isEmpty(ackMmscUrl)) {
                    // If we don't have an MMSC from the content location, use the default one
                    sendPdu(new PduComposer(mContext, acknowledgeInd2).make(), usedApn);
                } else {
                    // Send it to the MMSC the message was retrieved from
                    sendPdu(ackMmscUrl, new PduComposer(mContext, acknowledgeInd2).make(), usedApn);
                }
            }
        } catch (MmsException | IOException e) {
            LogUtil.e(Log.getStackTraceString(e));
        } finally {
            // Covers the early return, the duplicate case and any caught exception; an uncaught
            // runtime exception also passes through here.
            if (mTransactionState.getState() != TransactionState.State.SUCCESS) {
                mTransactionState.setState(TransactionState.State.FAILED);
                mTransactionState.setContentUri(mUri);
                // Mark the notification message as failed (130)
                DownloadManager.DownloadManagerHolder.INSTANCE.markState(mUri,
                        130, mSubscriptionId);
                LogUtil.e("Retrieval failed.");
            }
            // Called on every exit path, including failures.
            notifyNetworkHandler();
        }
    }

    @Override
    public int getType() {
        return 1;
    }

}
