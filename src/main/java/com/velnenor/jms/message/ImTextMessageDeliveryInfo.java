/*
 * Per-recipient record for a group text message, with all fields final. It pairs a recipient with
 * an ImTextMessageDeliveryStatus and delivery and display timestamps, and
 * getGroupTextMessageDeliveryInfos returns a set of these, one per group member.
 */
package com.velnenor.jms.message;

import com.velnenor.jms.contact.ImContactId;

/** A read-only representation of text message delivery info */
public class ImTextMessageDeliveryInfo {

    public final ImContactId mRecipient;

    public final ImMessageStorageApi.ImTextMessageDeliveryStatus mStatus;

    private final long mDeliveryTimestamp;

    private final long mDisplayTimestamp;

    ImTextMessageDeliveryInfo(ImContactId recipient,
            ImMessageStorageApi.ImTextMessageDeliveryStatus imTextMessageStatus,
            long deliveryTimestamp, long displayTimestamp) {
        mRecipient = recipient;
        mStatus = imTextMessageStatus;
        mDeliveryTimestamp = deliveryTimestamp;
        mDisplayTimestamp = displayTimestamp;
    }

}
