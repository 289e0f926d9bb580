// Stand-in of the RCS service client API: error telling that the service is not bound.
package com.garvivan.services.rcs;

public class RcsServiceNotAvailableException extends RcsServiceException {

    public RcsServiceNotAvailableException(String message) {
        super(message);
    }
}
