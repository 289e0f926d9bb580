// Stand-in of the RCS service client API: error telling that the service is not registered to
// the network.
package com.garvivan.services.rcs;

public class RcsServiceNotRegisteredException extends RcsServiceException {

    public RcsServiceNotRegisteredException(String message) {
        super(message);
    }
}
