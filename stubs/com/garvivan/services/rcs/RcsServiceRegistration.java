// Stand-in of the RCS service client API: the service's registration to the network.
package com.garvivan.services.rcs;

public final class RcsServiceRegistration {

    public enum ReasonCode {
        CONNECTION_LOST
    }

    private RcsServiceRegistration() {
    }
}
