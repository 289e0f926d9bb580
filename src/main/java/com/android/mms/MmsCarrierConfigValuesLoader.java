/*
 * Caches carrier config Bundles per subscription id and fills a missing or empty entry from
 * SmsManager on demand. get is synchronized, so concurrent callers share one map without racing on
 * it.
 */
package com.android.mms;

import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.SparseArray;

import com.velnenor.conversations.debug.LogUtil;

final class MmsCarrierConfigValuesLoader {
    private final SparseArray<Bundle> mValuesCache = new SparseArray<>();

    public MmsCarrierConfigValuesLoader() {
    }

    /**
     * Returns the cached carrier config values for the subscription, loading them from the
     * system if they are missing or empty.
     */
    public final synchronized Bundle get(int subId) {
        Bundle carrierConfigValues = mValuesCache.get(subId);
        // An empty cached Bundle is treated like a missing one, so a fetch that produced nothing
        // is retried on the next call.
        if (carrierConfigValues != null && carrierConfigValues.isEmpty()) {
            if (LogUtil.DEBUG_LOG) {
                LogUtil.d("Carrier configs for subId = " + subId + " was empty");
            }
            carrierConfigValues = null;
            mValuesCache.delete(subId);
        }
        if (carrierConfigValues == null) {
            carrierConfigValues = new Bundle();
            // The Bundle is cached before it is filled. If the system call throws, this empty
            // Bundle is still returned, and the next get fetches it again.
            mValuesCache.put(subId, carrierConfigValues);
            try {
                SmsManager manager = SmsManager.getSmsManagerForSubscriptionId(subId);
                carrierConfigValues.putAll(manager.getCarrierConfigValues());
            } catch (Exception e) {
                LogUtil.w("Calling system getCarrierConfigValues exception", e);
            }
        }
        return carrierConfigValues;
    }
}
