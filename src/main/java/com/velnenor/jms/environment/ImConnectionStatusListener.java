package com.velnenor.jms.environment;

/**
 * The listener for when the TAPI connection status changes for this application.
 */
public interface ImConnectionStatusListener {

    /**
     * Method invoked when the status of the TAPI connection for this application has changed.
     * 
     * @param connectionStatus
     *            The new TAPI connection status.
     */
    void onConnectionStatusChange(ImEnvironmentApi.ConnectionStatus connectionStatus);

}
