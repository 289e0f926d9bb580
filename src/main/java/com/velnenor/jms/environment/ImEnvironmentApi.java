package com.velnenor.jms.environment;

/**
 * This interface can be used to get the TAPI connection status and to subscribe on TAPI connection
 * status updates.
 */
public interface ImEnvironmentApi {

    /**
     * Gives information about the environment status relative to the IM infrastructure.
     */
    enum ConnectionStatus {

        /**
         * This means that the TAPI service is disabled, which makes tapi unavailable.
         */
        SERVICE_DISABLED,

        /**
         * This means that this application has no connection to the TAPI stack.
         */
        SERVICE_DISCONNECTED,

        /**
         * This means that this application has a successful connection to the TAPI stack, but
         * without any IMS connection.
         */
        SERVICE_CONNECTED,

        /**
         * This means that this application has a successful connection all the way to the IMS
         * via the TAPI stack.
         */
        IMS_CONNECTED,
    }

    /**
     * Registers a connection status listener.
     * 
     * @param listener The listener to register.
     */
    void registerConnectionStatusListener(ImConnectionStatusListener listener);

    /**
     * Unregisters a connection status listener.
     * 
     * @param listener The listener to unregister.
     */
    void unregisterConnectionStatusListener(ImConnectionStatusListener listener);

    /**
     * Gets the status of this application's connection to the IMS via the TAPI stack.
     * 
     * @return The status of this application's connection to the IMS via the TAPI stack.
     */
    ConnectionStatus getConnectionStatus();

}
