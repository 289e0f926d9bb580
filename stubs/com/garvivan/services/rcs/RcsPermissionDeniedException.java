// Stand-in of the RCS service client API: error telling that the service refuses the request.
package com.garvivan.services.rcs;

public class RcsPermissionDeniedException extends RcsServiceException {

    public RcsPermissionDeniedException(String message) {
        super(message);
    }
}
