/*
 * Runs one MMS send: it loads the stored M-Send.req, dates it, composes the PDU, posts it over
 * each configured APN until one answers, and checks the M-Send.conf against the request. On
 * acceptance it records the message id from the MMSC and moves the message to the sent box. On any
 * other outcome the finally block marks the state FAILED with the outbox URI. The network handler
 * is notified in every case, after the state is final.
 */
package com.velnenor.conversations.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.provider.Telephony;

import com.android.mms.MmsConfig;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.SendConf;
import com.google.android.mms.pdu.SendReq;
import com.sonyericsson.conversations.data.SomcPduPersister;
import com.velnenor.conversations.debug.LogUtil;

import java.io.IOException;
import java.util.Arrays;

/**
 * Transaction that sends an M-Send.req from the outbox to the MMSC and, once the MMSC has
 * accepted it in its M-Send.conf, moves the message to the sent box.
 */
public final class SendTransaction extends Transaction {
    /**
     * The message in the outbox; the content URI reported on failure.
     */
    final Uri mSendReqURI;

    /**
     * The settings may be null; run then falls back to the network handler's defaults.
     */
    public SendTransaction(Context context, int serviceId, TransactionSettings settings,
            String uri, int subId) {
        super(context, serviceId, settings, subId);
        mSendReqURI = Uri.parse(uri);
        // The message URI doubles as the transaction id.
        mId = uri;
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public void run() {
        try {
            if (mTransactionSettings == null) {
                mTransactionSettings = mNetworkHandler.getDefaultTransactionSettings();
            }
            // With no usable APN the method returns early, and the finally block still turns this
            // into FAILED.
            if (!mTransactionSettings.isMmscSet()) {
                LogUtil.e("MMSC is Empty");
                return;
            }

            SomcPduPersister persister = SomcPduPersister.getSomcPduPersister(mContext);
            // A stored message of any other PDU type makes this cast throw ClassCastException,
            // which is caught below as a RuntimeException.
            SendReq sendReq = (SendReq) persister.load(mSendReqURI);

            // The message is dated when it is sent, in seconds.
            long date = System.currentTimeMillis() / 1000L;
            sendReq.setDate(date);
            ContentValues dateValues = new ContentValues(1);
            dateValues.put(Telephony.Mms.DATE, date);
            // The date is also written to the provider, so the stored copy matches the composed
            // PDU.
            SqliteWrapper.update(mContext, mContext.getContentResolver(), mSendReqURI,
                    dateValues, null, null);

            byte[] request = new PduComposer(mContext, sendReq).make();
            if (request == null) {
                throw new MmsException("Cannot compose M-Send.req from " + mSendReqURI);
            }
            byte[] response = null;
            IOException lastException = null;
            // APNs are tried in list order. The first that returns a response wins and is moved to
            // the top, so the next transaction tries it first. Only the body of the response is
            // used.
            for (TransactionSettings.MmsApn apn : mTransactionSettings.getApns()) {
                try {
                    response = sendPdu(request, apn).mData;
                    mTransactionSettings.moveApnToTop(apn);
                    break;
                } catch (IOException e) {
                    lastException = e;
                    if (LogUtil.DEBUG_LOG) {
                        LogUtil.d("Failed to connect APN " + apn.mServiceCenter + " : " + e);
                    }
                }
            }
            // If every APN threw, the last IOException is rethrown; the new IOException covers the
            // case where no APN was tried at all.
            if (response == null) {
                throw lastException == null ? new IOException("No APN to send with")
                        : lastException;
            }

            GenericPdu pdu = new PduParser(response,
                    MmsConfig.shouldParseContentDisposition(mSubscriptionId)).parse();
            if (pdu == null || pdu.getMessageType() != PduHeaders.MESSAGE_TYPE_SEND_CONF) {
                throw new MmsException("No M-Send.conf received.");
            }
            SendConf conf = (SendConf) pdu;
            // The answer must belong to this request.
            if (!Arrays.equals(sendReq.getTransactionId(), conf.getTransactionId())) {
                throw new MmsException("Inconsistent Transaction-ID in M-Send.conf");
            }

            ContentValues values = new ContentValues(2);
            int respStatus = conf.getResponseStatus();
            values.put(Telephony.Mms.RESPONSE_STATUS, respStatus);
            // Any status other than OK is still stored, and then the send fails without the
            // message being moved.
            if (respStatus != PduHeaders.RESPONSE_STATUS_OK) {
                SqliteWrapper.update(mContext, mContext.getContentResolver(), mSendReqURI,
                        values, null, null);
                // A permanent error is not retried.
                mPermanentError =
                        respStatus >= PduHeaders.RESPONSE_STATUS_ERROR_PERMANENT_FAILURE;
                LogUtil.e("Server returned an error code: " + respStatus);
                return;
            }
            // The message id from the M-Send.conf is stored together with the OK status in one
            // update.
            values.put(Telephony.Mms.MESSAGE_ID, PduPersister.toIsoString(conf.getMessageId()));
            SqliteWrapper.update(mContext, mContext.getContentResolver(), mSendReqURI,
                    values, null, null);

            // The move returns the message's new URI in the sent box, which becomes the content
            // URI of the successful state.
            Uri uri = persister.move(mSendReqURI, Telephony.Mms.Sent.CONTENT_URI);
            mTransactionState.setState(TransactionState.State.SUCCESS);
            mTransactionState.setContentUri(uri);
        } catch (MmsException | IOException | RuntimeException e) {
            LogUtil.e("Failed to send " + mSendReqURI, e);
        } finally {
            // Every path short of SUCCESS is a failure of the message in the outbox.
            if (mTransactionState.getState() != TransactionState.State.SUCCESS) {
                mTransactionState.setState(TransactionState.State.FAILED);
                mTransactionState.setContentUri(mSendReqURI);
            }
            // Called after the state is settled, so the handler sees SUCCESS or FAILED, never
            // INITIALIZED.
            notifyNetworkHandler();
        }
    }
}
