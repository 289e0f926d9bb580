package com.velnenor.jms.message;

import com.velnenor.jms.ImOne2OneConversationId;

/**
 * Undelivered message event listener.
 */
public interface ImUndeliveredMessageEventListener extends ImUserMessageEventListener {

    /**
     * Listen to detections of undelivered messages.
     *
     * @param one2OneConversationId the one-to-one conversation ID
     */
    public void onUndeliveredImUserMessagesDetected(ImOne2OneConversationId one2OneConversationId);

}
