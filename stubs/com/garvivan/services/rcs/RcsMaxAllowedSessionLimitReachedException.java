// Stand-in of the RCS service client API: error telling that the service has no session left for
// the request.
package com.garvivan.services.rcs;

public class RcsMaxAllowedSessionLimitReachedException extends RcsServiceException {

    public RcsMaxAllowedSessionLimitReachedException(String message) {
        super(message);
    }
}
