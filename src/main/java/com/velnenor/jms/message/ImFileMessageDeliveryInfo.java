/*
 * Per-recipient record of how far a group file message got. It pairs a recipient with an
 * ImFileMessageDeliveryStatus and the delivery and display timestamps, and
 * getGroupFileMessageDeliveryInfos returns a set of these.
 */
package com.velnenor.jms.message;

import com.velnenor.jms.contact.ImContactId;

/** A read-only representation of file message delivery info */
public class ImFileMessageDeliveryInfo {

    public final ImContactId mRecipient;

    public final ImMessageStorageApi.ImFileMessageDeliveryStatus mImFileMessageDeliveryStatus;

    private final long mDeliveryTimestamp;

    private final long mDisplayTimestamp;

    /**
     * Package-private, so instances are built only inside this package.
     */
    ImFileMessageDeliveryInfo(ImContactId recipient,
            ImMessageStorageApi.ImFileMessageDeliveryStatus imFileMessageDeliveryStatus, long deliveryTimestamp,
            long displayTimestamp) {
        mRecipient = recipient;
        mImFileMessageDeliveryStatus = imFileMessageDeliveryStatus;
        mDeliveryTimestamp = deliveryTimestamp;
        mDisplayTimestamp = displayTimestamp;
    }

}
