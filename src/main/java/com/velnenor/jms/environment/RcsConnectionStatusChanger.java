package com.velnenor.jms.environment;

/**
 * Create a listener for the RCS connection status changes.
 */
public interface RcsConnectionStatusChanger {

    /**
     * On possible connection status change.
     */
    void onPossibleConnectionStatusChange();

}
