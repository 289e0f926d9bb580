// Stand-in of the RCS service client API: error telling of an unexpected failure in the service.
package com.garvivan.services.rcs;

public class RcsGenericException extends RcsServiceException {

    public RcsGenericException(String message) {
        super(message);
    }

    public RcsGenericException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
