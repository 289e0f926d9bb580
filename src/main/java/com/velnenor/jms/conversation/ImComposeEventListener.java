/*
 * Defines the callback through which a conversation's participants' typing state is delivered to
 * registered listeners.
 */
package com.velnenor.jms.conversation;

import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.contact.ImContactId;

public interface ImComposeEventListener extends ImConversationEventListener {

    /**
     * Reports, per conversation, which contact changed typing state and whether that contact is
     * now typing.
     */
    void onComposingEventUpdate(ImConversationId conversationId, ImContactId composingContact,
            ImComposingStatus imComposingStatus);

    enum ImComposingStatus {
        IS_TYPING,
        IS_NOT_TYPING;
    }

}
