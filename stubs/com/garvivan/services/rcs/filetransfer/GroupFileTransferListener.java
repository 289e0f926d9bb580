// Stand-in of the RCS service client API: told of the events of file transfers in group chats.
package com.garvivan.services.rcs.filetransfer;

import com.garvivan.services.rcs.contact.ContactId;
import com.garvivan.services.rcs.groupdelivery.GroupDeliveryInfo;

import java.util.Set;

public abstract class GroupFileTransferListener {

    public abstract void onStateChanged(String chatId, String transferId, FileTransfer.State state,
            FileTransfer.ReasonCode reasonCode);

    public abstract void onDeliveryInfoChanged(String chatId, ContactId contact,
            String transferId, GroupDeliveryInfo.Status status,
            GroupDeliveryInfo.ReasonCode reasonCode);

    public abstract void onProgressUpdate(String chatId, String transferId, long currentSize);

    public abstract void onDeleted(String chatId, Set<String> transferIds);
}
