/*
 * Acts as an in-call service that shows the add-message call widget once a call with a tel: number
 * becomes active and RCS is configured. onCallAdded attaches one shared callback, so each later
 * state change runs handleCallChanged again, and the callback detaches itself when the call is
 * destroyed. A qualifying call creates a CallWidgetService whose connection makes the
 * RcsCallWidgetReceiver menu item visible, and onCallRemoved unregisters the widget held in the
 * same field.
 */
package com.sonyericsson.conversations.rcs;

import android.os.RemoteException;
import android.telecom.Call;
import android.telecom.InCallService;
import android.telecom.PhoneAccount;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.Apis;
import com.velnenor.callwidgetframework.CallWidgetService;
import com.velnenor.callwidgetframework.ICallWidgetManager;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.jms.exception.ImServiceException;
import com.velnenor.jms.setting.ImSettingApi;

/**
 * Call service to detect an ongoing call and display an add message call widget.
 */
public class RcsCallWidgetService extends InCallService {

    /**
     * Holds the widget service from the latest registration and stays null until some call passes
     * every check in handleCallChanged.
     */
    private CallWidgetService mCallWidgetService;

    private Call.Callback mCallCallback = new Call.Callback() {

        @Override
        public final void onStateChanged(Call call, int state) {
            handleCallChanged(call);
        }

        @Override
        public final void onCallDestroyed(Call call) {
            if (LogUtil.DEBUG_LOG) {
                LogUtil.d("onCallDestroyed");
            }
            // Removes the callback registered in onCallAdded, so the destroyed call stops
            // reporting to this service.
            call.unregisterCallback(mCallCallback);
        }
    };

    private CallWidgetService.WidgetMgrConnection mWidgetMgrConnection = new CallWidgetService.WidgetMgrConnection() {
        @Override
        public void onWidgetConnected(ICallWidgetManager mgr) {
            try {
                // The receiver's class name identifies which widget menu item to show.
                mgr.setMenuItemVisible(RcsCallWidgetReceiver.class.getName(), true);
            } catch (RemoteException re) {
                LogUtil.e("Unable to set menu item visibility", re);
            }
        }
    };

    @Override
    public void onCallAdded(Call call) {
        // Registering before the first check means a call added in a non-active state is checked
        // again when it later becomes active.
        call.registerCallback(mCallCallback);
        handleCallChanged(call);
    }

    @Override
    public void onCallRemoved(Call call) {
        if (LogUtil.DEBUG_LOG) {
            LogUtil.d("onCallRemoved");
        }
        // Null when no call has ever qualified for the widget, so there is nothing to unregister.
        if (mCallWidgetService != null) {
            mCallWidgetService.unregisterWidget();
        }
    }

    private void handleCallChanged(Call call) {
        Apis apis = ApiHolder.getApis();
        if (apis == null) {
            return;
        }
        ImSettingApi imSettingApi = apis.getImSettingApi();
        if (imSettingApi == null) {
            return;
        }

        // A failing configuration query is handled like an unconfigured service: it is logged and
        // no widget is shown.
        try {
            if (!imSettingApi.isConfigured()) {
                return;
            }
        } catch (ImServiceException e) {
            LogUtil.e("RCS not configured", e);
            return;
        }

        Call.Details callDetails = call.getDetails();
        if (callDetails == null) {
            if (LogUtil.DEBUG_LOG) {
                LogUtil.d("Could not get call details");
            }
            return;
        }

        int callState = call.getState();
        if (LogUtil.DEBUG_LOG) {
            LogUtil.d("handleCallChanged, call state = " + callState);
        }
        if (Call.STATE_ACTIVE == callState) {
            // Conference calls get no widget, and neither do calls whose handle is not a tel:
            // number, such as a sip: address.
            if (!callDetails.hasProperty(Call.Details.PROPERTY_CONFERENCE) && hasPhoneNumber(call)) {
                mCallWidgetService = new CallWidgetService();
                mCallWidgetService.registerWidget(getApplicationContext(), mWidgetMgrConnection);
            }
        }
    }

    private static boolean hasPhoneNumber(Call call) {
        if (call == null) {
            return false;
        }
        final Call.Details details = call.getDetails();
        return details != null
                && details.getHandle() != null
                && PhoneAccount.SCHEME_TEL.equals(details.getHandle().getScheme());
    }
}
