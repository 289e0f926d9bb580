package com.velnenor.network;

/**
 * Interface with information about the network connected to the device.
 */
public interface NetworkApi {

    /**
     * Check if network is connected.
     *
     * @return True if any kind of network is connected, false otherwise
     */
    boolean isNetworkConnected();

    /**
     * Check if data saver is configured to ON for the app.
     *
     * @return True if data saver is configured to ON, false otherwise
     */
    boolean isDataSaverOn();

}
