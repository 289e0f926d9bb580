// Stand-in of the RCS service client API: error telling that the service's storage failed or
// holds no such entry.
package com.garvivan.services.rcs;

import android.database.SQLException;

public class RcsPersistentStorageException extends RcsServiceException {

    public RcsPersistentStorageException(String message) {
        super(message);
    }

    /**
     * Throws the storage failure among the errors a service call may end in.
     */
    public static void assertException(Exception e) throws RcsPersistentStorageException {
        if (e instanceof SQLException) {
            throw new RcsPersistentStorageException(e.getMessage());
        }
    }
}
