package com.velnenor.conversations.transaction;

import android.os.Bundle;
import android.telephony.SmsManager;

import com.sonyericsson.conversations.util.SubscriptionUtil;

/**
 * Utility class around the Transaction data.
 * This allows to build, store and return parameters more easily.
 */
public final class TransactionBundle {

    private static final String TYPE = "type";
    private static final String ID = "uri";
    /**
     * The bundle key is "phone_id", although it stores a subscription id.
     */
    private static final String SUBSCRIPTION_ID = "phone_id";
    /**
     * Container for the transaction data.
     */
    final Bundle mBundle;

    /**
     * Creates a new bundle holding only the operation type.
     */
    private TransactionBundle(int operation) {
        mBundle = new Bundle();
        mBundle.putInt(TYPE, operation);
    }

    /**
     * Creates a new transaction bundle with reference to the given uri.
     */
    public TransactionBundle(int operation, String id) {
        this(operation);
        mBundle.putString(ID, id);
    }

    /**
     * Constructor that creates the bundle with data stored in the bundle param.
     */
    public TransactionBundle(Bundle bundle) {
        // The given bundle is used as is, not copied, so changes through either reference are seen
        // by both.
        mBundle = bundle;
    }

    /**
     * Gets the id pointing to the item for the operation. Returns null if no id is set.
     */
    public String getUri() {
        return mBundle.getString(ID);
    }

    /**
     * Gets the Subscription id to send the message with.
     * If no valid subscription id is set return the Default Sms Sub Id.
     */
    public int getSubscriptionId() {
        // A missing value reads as -1; that and any other invalid id go to the default SMS
        // subscription.
        int subscription = mBundle.getInt(SUBSCRIPTION_ID, -1);
        if (!SubscriptionUtil.getInstance().isValidSubscriptionId(subscription)) {
            subscription = SmsManager.getDefaultSmsSubscriptionId();
        }
        return subscription;
    }

    /**
     * Sets the Subscription id to send the message with.
     */
    public void setSubscriptionId(int subscriptionId) {
        mBundle.putInt(SUBSCRIPTION_ID, subscriptionId);
    }
}
