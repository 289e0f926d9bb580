// Stand-in of the RCS service client API: the history service.
package com.garvivan.services.rcs.history;

import android.content.Context;
import android.net.Uri;

import com.garvivan.services.rcs.RcsService;
import com.garvivan.services.rcs.RcsServiceListener;
import com.garvivan.services.rcs.RcsServiceNotAvailableException;

public class HistoryService extends RcsService {

    public HistoryService(Context ctx, RcsServiceListener listener) {
        super(ctx, listener);
    }

    /**
     * The picture of a shared location, kept by the service where the log entry names it.
     */
    public Uri getSharedLocationPicture(Uri picture) throws RcsServiceNotAvailableException {
        checkConnected();
        return picture;
    }
}
