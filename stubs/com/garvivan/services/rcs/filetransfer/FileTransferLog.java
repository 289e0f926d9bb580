// Stand-in of the RCS service client API: the file transfer log (RcsLogProvider).
package com.garvivan.services.rcs.filetransfer;

import android.net.Uri;

import com.garvivan.services.rcs.RcsLogProvider;

public final class FileTransferLog {

    public static final Uri CONTENT_URI = RcsLogProvider.uri("filetransfer");

    private FileTransferLog() {
    }
}
