// Stand-in of the RCS service client API: told of the events of one to one file transfers.
package com.garvivan.services.rcs.filetransfer;

import com.garvivan.services.rcs.contact.ContactId;

import java.util.Set;

public abstract class OneToOneFileTransferListener {

    public abstract void onStateChanged(ContactId contact, String transferId,
            FileTransfer.State state, FileTransfer.ReasonCode reasonCode);

    public abstract void onProgressUpdate(ContactId contact, String transferId, long currentSize);

    public abstract void onDeleted(ContactId contact, Set<String> transferIds);
}
