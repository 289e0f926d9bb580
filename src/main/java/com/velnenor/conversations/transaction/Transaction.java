package com.velnenor.conversations.transaction;

import android.content.Context;

import java.io.IOException;

/**
 * A generic base class for Mms/Sms/WapPush transactions that send data
 * over the network.
 */
public abstract class Transaction implements Runnable {
    TransactionSettings mTransactionSettings;

    TransactionState mTransactionState;
    MmsNetworkHandler mNetworkHandler;
    final int mServiceId;
    Context mContext;
    String mId;

    boolean mPermanentError;
    /**
     * -1 means no subscription, but the constructor always overwrites it with subId.
     */
    int mSubscriptionId = -1;

    Transaction(Context context, int serviceId, TransactionSettings settings, int subId) {
        mContext = context;
        mTransactionState = new TransactionState();
        mServiceId = serviceId;
        mTransactionSettings = settings;
        mPermanentError = false;
        mSubscriptionId = subId;
    }

    /**
     * Notify the network handler of a change in the transactions state.
     * The state should be stored in the mTransactionState parent.
     */
    final void notifyNetworkHandler() {
        if (mNetworkHandler != null) {
            // A transaction not yet attached to a network handler reports nothing.
            mNetworkHandler.transactionChangedState(this);
        }
    }

    /**
     * Checks if two scheduled transactions represents the same transaction.
     */
    public final boolean isEquivalent(Transaction transaction) {
        // Same subclass and same id means duplicate. mId must not be null here, or this throws.
        return getClass().equals(transaction.getClass())
                && mId.equals(transaction.mId);
    }

    private HttpUtils.SimpleResponse sendPduToUrl(String url, byte[] pdu, TransactionSettings.MmsApn apn)
            throws IOException {
        // Checked before connecting, so a missing network fails fast with an IOException instead
        // of attempting a connection.
        if (mNetworkHandler.mCurrentNetwork == null) {
            throw new IOException("Network not available");
        }

        HttpUtils.SimpleResponse resp = HttpUtils.httpConnection(-1L,
                url, pdu, "POST",
                apn.isProxySet(), apn.mProxyAddress, apn.mProxyPort,
                mNetworkHandler.mCurrentNetwork, mSubscriptionId);

        // Any status other than 200, including other 2xx codes, is treated as a failed send.
        if (resp.mResponseCode != 200) {
            throw new IOException(url + " returned HTTP " + resp.mResponseCode);
        }

        return resp;
    }

    final HttpUtils.SimpleResponse sendPdu(byte[] pdu, TransactionSettings.MmsApn apn) throws IOException {
        return sendPdu(apn.mServiceCenter, pdu, apn);
    }

    final HttpUtils.SimpleResponse sendPdu(String locationUrl, byte[] pdu, TransactionSettings.MmsApn apn)
            throws IOException {
        // The location is normalized to an MMSC address before the POST is made.
        String url = TransactionUtil.getMmscFromContentUrl(locationUrl);
        return sendPduToUrl(url, pdu, apn);
    }

    /**
     * @param url the url to fetch from
     * @return the SimpleResponse
     */
    final HttpUtils.SimpleResponse getPdu(String url, TransactionSettings.MmsApn apn) throws IOException {
        // Unlike sendPduToUrl, the response code is not checked here; the caller must inspect it.
        if (mNetworkHandler.mCurrentNetwork == null) {
            throw new IOException("Network not available");
        }

        return HttpUtils.httpConnection(-1L, url, null, "GET",
                apn.isProxySet(), apn.mProxyAddress, apn.mProxyPort,
                mNetworkHandler.mCurrentNetwork, mSubscriptionId);
    }

    /**
     * Returns the type of transaction.
     */
    public abstract int getType();

    /**
     * Return a string description of this transaction
     */
    @Override
    public String toString() {
        return getClass().getName() + ": serviceId=" + mServiceId;
    }
}
