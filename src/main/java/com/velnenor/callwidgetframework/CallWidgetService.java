/*
 * Binds to one fixed service component to get an ICallWidgetManager and hands it to the caller's
 * callback once connected. registerWidget must run first, because it stores the callback and
 * context that the connection listener and unregisterWidget use.
 */
package com.velnenor.callwidgetframework;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public final class CallWidgetService {

    private static final ComponentName COMPONENT_CALLWIDGET_SERVICE = new ComponentName("com.velnenor.android.dialer", "com.android.incallui.callwidget.SomcCallWidgetManagerService");
    private final String REGISTER_CALLWIDGET = "com.velnenor.callwidgetframework.ACTION_REGISTER";
    private Context mContext;
    private ICallWidgetManager mCallWidgetManager;
    private WidgetMgrConnection mConnection;
    private boolean mBound;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // asInterface gives either a local object or a Proxy. mConnection is already set
            // because registerWidget assigns it before binding.
            mCallWidgetManager = ICallWidgetManager.Stub.asInterface(service);
            mConnection.onWidgetConnected(mCallWidgetManager);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            mCallWidgetManager = null;
            WidgetMgrConnection widgetmgrconnection = mConnection;
        }
    };

    public CallWidgetService() {
    }

    public final void registerWidget(Context context, WidgetMgrConnection widgetMgrConnection) {
        mConnection = widgetMgrConnection;
        mContext = context;
        Intent intent = new Intent(REGISTER_CALLWIDGET);
        intent.setComponent(COMPONENT_CALLWIDGET_SERVICE);
        // BIND_AUTO_CREATE starts the service if needed. mBound keeps bindService's result so
        // unregisterWidget knows whether a binding exists.
        mBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public final void unregisterWidget() {
        // Skipping unbindService when binding failed avoids the IllegalArgumentException it throws
        // for an unknown connection.
        if (mBound) {
            mContext.unbindService(serviceConnection);
            mCallWidgetManager = null;
            mBound = false;
        }
    }

    public static interface WidgetMgrConnection {
        public abstract void onWidgetConnected(ICallWidgetManager callwidgetmanager);
    }
}
