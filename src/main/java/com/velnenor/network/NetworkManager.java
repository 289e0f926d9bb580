/*
 * Answers NetworkApi queries by asking ConnectivityManager on every call. It keeps only the
 * Context passed to the constructor and caches no network state, so each result reflects the
 * moment of the call.
 */
package com.velnenor.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Provides information about the network connected to the device.
 */
public final class NetworkManager implements NetworkApi {

    private Context mAppContext;

    public NetworkManager(Context context) {
        // The context is stored as given and a ConnectivityManager is looked up from it on each
        // call.
        mAppContext = context;
    }

    @Override
    public final boolean isNetworkConnected() {
        boolean connected = false;
        ConnectivityManager cm = (ConnectivityManager) mAppContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which leaves
        // connected false.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null) {
            connected = networkInfo.isConnected();
        }
        return connected;
    }

    @Override
    public final boolean isDataSaverOn() {
        ConnectivityManager cm = (ConnectivityManager) mAppContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only RESTRICT_BACKGROUND_STATUS_ENABLED counts as on. The whitelisted and disabled
        // statuses both give false.
        boolean isDataSaverOn =
                (cm.getRestrictBackgroundStatus() ==
                        ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        return isDataSaverOn;
    }
}
