/*
 * Stand-in of the host's SMS service ("isms", which the telephony process serves on a phone):
 * SmsManager.getCarrierConfigValues hands every SIM a plain carrier MMS configuration, each key
 * at the value MmsConfig takes when the key or the whole configuration is missing. Every other
 * call answers as ISms.Default does: nothing is kept on a SIM or sent (Robolectric's SmsManager
 * shadow takes the app's sends before they get here). The start (AppStart.prepare) registers it
 * as the host's "isms" service with Robolectric, the host here.
 */
package com.android.phone;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.android.internal.telephony.ISms;

public final class SmsServiceStandIn extends ISms.Default {

    private final Binder mBinder = new Binder();

    public SmsServiceStandIn() {
        mBinder.attachInterface(this, ISms.Stub.DESCRIPTOR);
    }

    @Override
    public Bundle getCarrierConfigValuesForSubscriber(int subId) {
        Bundle values = new Bundle();
        values.putInt("maxMessageSize", 307200);
        values.putInt("recipientLimit", 50);
        values.putBoolean("enableSMSDeliveryReports", true);
        values.putBoolean("enableMMSDeliveryReports", false);
        values.putBoolean("enableMMSReadReports", false);
        values.putBoolean("enableGroupMms", false);
        values.putInt("smsToMmsTextThreshold", 20);
        values.putBoolean("supportMmsContentDisposition", true);
        values.putBoolean("config_cellBroadcastAppLinks", true);
        return values;
    }

    /** The telephony manager watches the service's binder for its death. */
    @Override
    public IBinder asBinder() {
        return mBinder;
    }
}
