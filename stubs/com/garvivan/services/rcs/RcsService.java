// Stand-in of the RCS service client API: base of the service APIs. The RCS service is a separate
// program on a device; this stand-in runs in the client's process, keeps what the client sends in
// RcsLogProvider and reports to the client's listeners as the service would. It counts as
// registered to the network while the device has a connected network.
package com.garvivan.services.rcs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class RcsService {

    public enum Direction {
        INCOMING, OUTGOING;

        public int toInt() {
            return ordinal();
        }

        public static Direction valueOf(int value) {
            return values()[value];
        }
    }

    public enum ReadStatus {
        UNREAD, READ;

        public int toInt() {
            return ordinal();
        }
    }

    protected final Context mCtx;

    private final RcsServiceListener mListener;

    private final Set<RcsServiceRegistrationListener> mRegistrationListeners =
            new CopyOnWriteArraySet<>();

    private volatile boolean mConnected;

    protected RcsService(Context ctx, RcsServiceListener listener) {
        mCtx = ctx;
        mListener = listener;
    }

    /**
     * Binds to the service; the listener hears of it on the main thread, as with a bound service.
     */
    public void connect() throws RcsPermissionDeniedException {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mConnected = true;
                mListener.onServiceConnected();
            }
        });
    }

    public void disconnect() {
        mConnected = false;
    }

    public boolean isServiceConnected() {
        return mConnected;
    }

    public boolean isServiceRegistered() throws RcsServiceNotAvailableException {
        checkConnected();
        NetworkInfo network = ((ConnectivityManager) mCtx
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public void addEventListener(RcsServiceRegistrationListener listener)
            throws RcsServiceNotAvailableException {
        checkConnected();
        mRegistrationListeners.add(listener);
    }

    public void removeEventListener(RcsServiceRegistrationListener listener)
            throws RcsServiceNotAvailableException {
        checkConnected();
        mRegistrationListeners.remove(listener);
    }

    public CommonServiceConfiguration getCommonConfiguration()
            throws RcsServiceNotAvailableException {
        checkConnected();
        return new CommonServiceConfiguration(RcsServiceControl.getProvisioning(mCtx));
    }

    protected final void checkConnected() throws RcsServiceNotAvailableException {
        if (!mConnected) {
            throw new RcsServiceNotAvailableException(
                    getClass().getSimpleName() + " is not connected to the RCS service");
        }
    }
}
