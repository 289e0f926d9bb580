// Stand-in of the RCS service client API: told when a client's binding to the service is made or
// lost.
package com.garvivan.services.rcs;

public interface RcsServiceListener {

    enum ReasonCode {
        CONNECTION_LOST
    }

    void onServiceConnected();

    void onServiceDisconnected(ReasonCode reasonCode);
}
