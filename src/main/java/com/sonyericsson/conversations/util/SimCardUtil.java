package com.sonyericsson.conversations.util;

import android.telephony.TelephonyManager;

import com.velnenor.conversations.proxy.ProxyManager;

import java.util.ArrayList;

/**
 * SimCardUtil.
 * Util for Sim card.
 */
public final class SimCardUtil {

    /**
     * Numeric operator codes (MCC+MNC) that turn on the capital cedilla.
     */
    private static ArrayList<String> sEnableCedillaForOperator = new ArrayList<String>();
    static {
        sEnableCedillaForOperator.add("21405");
        sEnableCedillaForOperator.add("21407");
        sEnableCedillaForOperator.add("72406");
        sEnableCedillaForOperator.add("72410");
        sEnableCedillaForOperator.add("72411");
        sEnableCedillaForOperator.add("72423");
    }

    /**
     * Returns whether locale capital cedilla should be used or not by check
     * SIM operator for subscription id.
     *
     * @param subscriptionId pass the sub id to get operator
     *
     * @return whether we should use the locale capital cedilla
     */
    public static boolean shallEnableFeatureCapitalCedilla(int subscriptionId) {
        String[] simOperators;
        simOperators = SubscriptionUtil.getInstance().getSimOperator(subscriptionId);
        // getSimOperator returns the padded MNC variants too, so a code matches whichever padding
        // the list uses; an unknown subscription gives an empty array and false.
        for (String operator : simOperators) {
            if (sEnableCedillaForOperator.contains(operator)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get whether the priority set in sms is available. Priority is only available on CDMA.
     * @return true if priority is available
     */
    public static boolean isPriorityAvailable() {
        // Priority is offered only when the phone type is CDMA.
        return ProxyManager.ProxyServiceHolder.INSTANCE.getTelephonyManagerProxy().getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA;
    }
}
