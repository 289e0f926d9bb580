// Stand-in of the RCS service client API: the history log, joining the logs of several providers
// (RcsLogProvider).
package com.garvivan.services.rcs.history;

import android.net.Uri;

import com.garvivan.services.rcs.RcsLogProvider;

public final class HistoryLog {

    public static final Uri CONTENT_URI = RcsLogProvider.uri("history");

    private HistoryLog() {
    }
}
