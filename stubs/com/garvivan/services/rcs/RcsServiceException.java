// Stand-in of the RCS service client API: base of the errors the service reports to its clients.
package com.garvivan.services.rcs;

public class RcsServiceException extends Exception {

    public RcsServiceException(String message) {
        super(message);
    }

    public RcsServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
