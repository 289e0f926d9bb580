// Stand-in of the RCS service client API: error telling that the service does not allow the
// operation (e.g. a setting the provisioning makes fixed).
package com.garvivan.services.rcs;

public class RcsUnsupportedOperationException extends RcsServiceException {

    public RcsUnsupportedOperationException(String message) {
        super(message);
    }

    /**
     * Throws the refusal among the errors a service call may end in.
     */
    public static void assertException(Exception e) throws RcsUnsupportedOperationException {
        if (e instanceof UnsupportedOperationException) {
            throw new RcsUnsupportedOperationException(e.getMessage());
        }
    }
}
