package com.sonyericsson.conversations.util;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.telephony.CarrierConfigManager;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.android.mms.MmsConfig;
import com.sonyericsson.conversations.ConversationsApp;
import com.velnenor.conversations.debug.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Utility class for handling Subscription information. Class provides information, such as
 * active subscription ({@link SubscriptionInfo}) ids.
 * Manages the MultiSIM state depending on if the device is EXPLICITLY
 * Multisim ({@link #isMultiSimDevice()}).
 *
 */
@SuppressLint("MissingPermission")
public final class SubscriptionUtil {
    /**
     * The subscription id used by unit test framework to call methods within
     * SubscriptionUtil which should return a specific subscription id
     * instead of the real one.
     * Value of -1 means the real subscription id will be used.
     */
    private static int sDefaultSubscriptionIdForTest = -1;

    /** A mock instance used by unit tests */
    private static SubscriptionUtil sMockedSubscriptionUtil;

    private SubscriptionManager mSubscriptionManager;
    private int mActiveSubscriptionInfoCountMax;
    /**
     * Contains the list of {@link SubscriptionInfo} which are active cards on the device.
     */
    protected final CopyOnWriteArrayList<SubscriptionInfo> mActiveSubscriptionInfoList = new CopyOnWriteArrayList<SubscriptionInfo>();
    /** Receiver to keep track of the carrier config callbacks */
    public final CarrierConfigChangeReceiver mCarrierConfigChangeReceiver = new CarrierConfigChangeReceiver();
    /** Async task to fetch the SubscriptionInfo list */
    private SubscriptionInfoTask mSubscriptionInfoTask;
    /** This is a user defined listener that can be notified of any change in the subscription information */
    protected SubscriptionsUpdatedListener mSubscriptionsUpdatedListener;

    /**
     * Constructs a SubscriptionUtil Singleton helper
     */
    protected SubscriptionUtil() {

    }


    /**
     * Provide an instance using the following rules on priority:
     * 1) If there is a mock instance, return it
     * 2) Otherwise return the singleton instance
     * @return SubscriptionUtil
     */
    public static SubscriptionUtil getInstance() {
        // A mock set by tests takes precedence over the real singleton.
        if (sMockedSubscriptionUtil != null) {
            return sMockedSubscriptionUtil;
        }
        return SubscriptionUtilHolder.INSTANCE;
    }

    /**
     * Retrieves the default smsc subscription id.
     * @return subId The default smsSubscription.
     * @see SmsManager#getDefaultSmsSubscriptionId()
     * @see #sDefaultSubscriptionIdForTest
     */
    public static int getDefaultSmsSubscriptionId() {
        return sDefaultSubscriptionIdForTest != -1
                ? sDefaultSubscriptionIdForTest : SmsManager.getDefaultSmsSubscriptionId();
    }

    /**
     * Listeners and other global resources should not be created or populated until init is called.
     * We need to make sure that the user calls this method to ensure that the
     * subscription information is populated.
     */
    public final void init(Context context) {
        // -1 marks the maximum count as not yet read; isMultiSimDevice fetches it lazily.
        mActiveSubscriptionInfoCountMax = -1;
        mSubscriptionManager = SubscriptionManager.from(context);
        mSubscriptionInfoTask = new SubscriptionInfoTask();
        // The list fills in asynchronously, so queries made right after init may see an empty
        // list.
        mSubscriptionInfoTask.execute();
        mSubscriptionManager.addOnSubscriptionsChangedListener(new SubscriptionChangedListener());

        final IntentFilter carrierConfigChangeFilter = new IntentFilter(
                CarrierConfigManager.ACTION_CARRIER_CONFIG_CHANGED);

        // An IllegalArgumentException from registering the receiver is caught and ignored.
        try {
            context.registerReceiver(mCarrierConfigChangeReceiver, carrierConfigChangeFilter);
        } catch (IllegalArgumentException e) {
            // Registration failures are ignored.
        }
    }

    /**
     * Helper method for adding the SIM card slot index to an intent.
     *
     * @param intent The intent
     * @param sim SIM card slot index: e.g. 0 or 1 (or -1 if no SIM)
     * @return intent with simIndex added
     */
    public static Intent addSimCardSlotIndexToIntent(Intent intent, int sim) {
        intent.putExtra("slot", sim);
        return intent;
    }

    /**
     * Helper method for adding the subscription id to an intent.
     *
     * @param intent The intent
     * @param subId subscription id
     * @return intent with subId added
     */
    public static Intent addSubscriptionIdToIntent(Intent intent, int subId) {
        intent.putExtra("subscription", subId);
        return intent;
    }

    /**
     * 2 or more sims active
     * @return boolean true if DSB
     */
    public final boolean isMultiSimActive() {
        // This counts SIMs that are active now, while isMultiSimDevice counts slots.
        return mActiveSubscriptionInfoList.size() > 1;
    }

    /**
     * 2 or more simslots available
     * @return boolean true if DSB or DSDS or MSIM which has more than 2 slots.
     */
    public final boolean isMultiSimDevice() {
        if (mActiveSubscriptionInfoCountMax == -1) {
            mActiveSubscriptionInfoCountMax = mSubscriptionManager.getActiveSubscriptionInfoCountMax();
        }
        return mActiveSubscriptionInfoCountMax > 1;
    }

    /**
     * Check if a given simslot is present on the device
     * @return boolean true if the sim is found, otherwise false
     */
    public final boolean isSimActive(int simSlot) {
        for (SubscriptionInfo info : mActiveSubscriptionInfoList) {
            if (info.getSimSlotIndex() == simSlot) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a list of active subscription ids
     * @return List of the active subscription ids.
     */
    public final List<Integer> getActiveSubscriptionIds() {
        if (mActiveSubscriptionInfoList.isEmpty()) {
            return new ArrayList<Integer>();
        }
        List<Integer> subInfoList = new ArrayList<Integer>(mActiveSubscriptionInfoList.size());
        for(SubscriptionInfo info : mActiveSubscriptionInfoList) {
            subInfoList.add(info.getSubscriptionId());
        }
        return subInfoList;
    }

    /**
     * Check if subid is valid
     * @param subId the subid to validate
     * @return true if this is a valid sub id
     */
    public final boolean isActiveSubscriptionId(int subId) {
        return getActiveSubscriptionIds().contains(subId);
    }

    /**
     * Returns the numeric operator (mcc and mnc) of a given sub id.
     * @param subscriptionId The subscription id.
     * @return Array containing string(s) in which first index is mcc+mnc, followed by
     *         variants with the mnc padded with leading zeros.
     */
    public final String[] getSimOperator(int subscriptionId) {
        for (SubscriptionInfo info : mActiveSubscriptionInfoList) {
            if (info.getSubscriptionId() == subscriptionId) {
                String mcc = makeLogExtraString(info.getMcc());
                int mncValue = info.getMnc();
                String mnc = Integer.toString(mncValue);
                // The MNC is returned with every zero padding up to three digits; MCC 214, MNC 5
                // gives 2145, 21405 and 214005.
                return mncValue > 99 ? new String[] {mcc + mnc}
                        : mncValue > 9 ? new String[] {mcc + mnc, mcc + "0" + mnc}
                        : new String[] {mcc + mnc, mcc + "0" + mnc, mcc + "00" + mnc};
            }
        }
        return new String[0];
    }

    /**
     * Convert integer to string with leading zeros ("0" e.g 1 to 001)
     * @param i integer, to be converted into a string, on format 100, 010, 001,
     *            depending on the input "i"
     * @return String "i" with leading zeros {0,1,2}
     */
    private String makeLogExtraString(int i) {
        // Pads to three digits: 5 becomes 005, 42 becomes 042, and 310 stays 310. A negative
        // single-digit value still gets two zeros.
        StringBuilder str = new StringBuilder(3);
        if (i / 100 == 0) {
            if (i / 10 == 0) {
                str.append("0");
            }
            str.append("0");
        }
        str.append(i);
        return str.toString();
    }
    /**
     * Returns a sim number from a given slot id.
     * @param simSlot the sim slot id
     * @return the number fitting in with the sim slot if found, otherwise empty string
     */
    public final String getSimNumber(int simSlot) {
        SubscriptionInfo subInfo = getSubscriptionInfoFromSlotIndex(simSlot);
        // An unknown slot gives an empty string, but getNumber on a found subscription may still
        // return null.
        return (subInfo == null) ? "" : subInfo.getNumber();
    }

    /**
     * Helper method that returns the simIndex extra value in the provided intent.
     * @param intent The intent containing the addExtra
     * @return SIM slot index or 0 as a default on non multisim devices to address correct sim
     * @see #addSimCardSlotIndexToIntent(Intent, int)
     */
    public static int getSlotIndexFromIntent(Intent intent) {
        return intent.getIntExtra("slot", 0);
    }

    /**
     * Get the slot index for a given subid
     * @param subId the subid to query
     * @return the slot index holding the given subid or 0 on a default on non multisim devices to address correct sim
     */
    public final int getSlotIndexFromSubscriptionId(int subId) {
        for (SubscriptionInfo info : mActiveSubscriptionInfoList) {
            if (info.getSubscriptionId() == subId) {
                return info.getSimSlotIndex();
            }
        }
        // 0 is returned both for slot 0 and for an unknown subId, so callers cannot tell the two
        // apart.
        return 0;
    }

    /**
     * Helper method that returns the subId extra value in the provided intent.
     * @param intent The intent containing the addExtra
     * @return Subscription id or -1 if invalid subId
     * @see #addSubscriptionIdToIntent(Intent, int)
     */
    public static int getSubscriptionIdFromIntent(Intent intent) {
        return intent.getIntExtra("subscription", -1);
    }

    /**
     * Get the subId belonging to an active sim slot.
     * @param simIndex the sim slot index to find.
     * @return int subscriptionId if found otherwise -1.
     */
    public final int getSubscriptionIdFromSlotIndex(int simIndex) {
        for (SubscriptionInfo info : mActiveSubscriptionInfoList) {
            if (info.getSimSlotIndex() == simIndex) {
                return info.getSubscriptionId();
            }
        }
        return -1;
    }

    /**
     * Check if subID is valid
     * @param subId subscription id to check
     * @return boolean valid or not
     */
    public static boolean isValidSubscriptionId(int subId) {
        // Any non-negative id counts as valid here, whether or not it is active.
        return subId >= 0;
    }

    /**
     * Get the SubscriptionInfo for a given active simslot index
     * @param simSlotIndex the sim slot index
     * @return SubscriptionInfo for the given simslot if found, otherwise null
     */
    private SubscriptionInfo getSubscriptionInfoFromSlotIndex(int simSlotIndex) {
        for (SubscriptionInfo info : mActiveSubscriptionInfoList) {
            if (info.getSimSlotIndex() == simSlotIndex) {
                return info;
            }
        }
        return null;
    }

    /**
     * Removes the SubscriptionsUpdatedListener from this instance.
     */
    public final void removeSubscriptionsUpdatedListener() {
        mSubscriptionsUpdatedListener = null;
    }

    /**
     * Sets a SubscriptionsUpdatedListener to get callbacks when changes in the
     * subscription information is detected.
     * @param subscriptionsUpdatedListener User specified implementation of the SubscriptionsUpdatedListener
     */
    public final void setSubscriptionsUpdatedListener(SubscriptionsUpdatedListener subscriptionsUpdatedListener) {
        mSubscriptionsUpdatedListener = subscriptionsUpdatedListener;
    }

    /**
     * Returns whether user is roaming on the network associated with given
     * subscription Id.
     * @param subId the subscription Id.
     * @return True if user is on network roaming mode, false otherwise.
     */
    public final boolean isNetworkRoaming(int subId) {
        return mSubscriptionManager.isNetworkRoaming(subId);
    }

    /**
     * Checks if the supplied simslot index is currently ready
     * @param slotIndex the sim slot index
     * @return true if the SIM in the slot is ready
     */
    public static boolean isSimReadyForSlotIndex(int slotIndex) {
        return ((TelephonyManager) ConversationsApp.getAppContext()
                .getSystemService(Context.TELEPHONY_SERVICE))
                .getSimState(slotIndex) == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * Async task to get the SubscriptionInfoList and
     * update the active subscriptions on completion.
     */
    final class SubscriptionInfoTask extends AsyncTask<Void, Void, List<SubscriptionInfo>> {

        private SubscriptionInfoTask() {
        }

        @Override
        @SuppressLint("MissingPermission")
        protected List<SubscriptionInfo> doInBackground(Void... params) {
            // This runs on a background thread and only reads the list; the shared list is
            // replaced in onPostExecute on the main thread.
            List<SubscriptionInfo> subInfoList = mSubscriptionManager.getActiveSubscriptionInfoList();

            if (subInfoList == null) {
                return new ArrayList<SubscriptionInfo>();
            }

            // Sort the SubscriptionInfo list based on the actual SIM slot (SIM slot0 -> slot1).
            if (subInfoList.size() > 1) {
                Collections.sort(subInfoList, new Comparator<SubscriptionInfo>() {
                    @Override
                    public int compare(SubscriptionInfo lhsInfo, SubscriptionInfo rhsInfo) {
                        // Sorting by slot index makes slot 0 come before slot 1, which the lookups
                        // above rely on when they take the first match.
                        return lhsInfo.getSimSlotIndex() - rhsInfo.getSimSlotIndex();
                    }
                });
            }
            return subInfoList;
        }

        @Override
        protected void onPostExecute(List<SubscriptionInfo> subInfoList) {
            // Clear and re-add are separate steps, so another thread reading at that moment can
            // briefly see a partial list.
            mActiveSubscriptionInfoList.clear();
            for (SubscriptionInfo info : subInfoList) {
                if (LogUtil.DEBUG_LOG) {
                    LogUtil.d("New SubscriptionInfo added: " + info.toString());
                }
                mActiveSubscriptionInfoList.add(info);
            }

            // MMS config is reloaded after each refresh, and before the listener is told, so the
            // listener sees updated values.
            MmsConfig.init(ConversationsApp.getAppContext());
            if (mSubscriptionsUpdatedListener != null) {
                mSubscriptionsUpdatedListener.activeSubscriptionsChanged();
            }
        }
    }

    /**
     * Notifies the client that the subscription information has changed
     */
    public interface SubscriptionsUpdatedListener {
        /**
         * Listener method for notifying that the active subscriptions have changed.
         */
        void activeSubscriptionsChanged();
    }

    private static final class SubscriptionUtilHolder {
        private static final SubscriptionUtil INSTANCE = new SubscriptionUtil();
    }

    final class SubscriptionChangedListener extends SubscriptionManager.OnSubscriptionsChangedListener {

        private SubscriptionChangedListener() {
        }

        @Override
        public void onSubscriptionsChanged() {
            // A running refresh is cancelled so that an older result cannot overwrite the newer
            // one.
            mSubscriptionInfoTask.cancel(true);
            mSubscriptionInfoTask = new SubscriptionInfoTask();
            mSubscriptionInfoTask.execute();
        }
    }

    public static final class CarrierConfigChangeReceiver extends BroadcastReceiver {

        private CarrierConfigChangeReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the carrier config action triggers an MMS config reload; other intents are
            // ignored.
            if (CarrierConfigManager.ACTION_CARRIER_CONFIG_CHANGED.equals(intent.getAction())) {
                if (LogUtil.DEBUG_LOG) {
                    LogUtil.d("Carrier config changed, refreshing config values");
                }
                MmsConfig.loadMmsCarrierConfigValuesAsync();
            }
        }
    }

}
