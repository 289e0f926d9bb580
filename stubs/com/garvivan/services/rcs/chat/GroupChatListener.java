// Stand-in of the RCS service client API: told of the events of group chats.
package com.garvivan.services.rcs.chat;

import com.garvivan.services.rcs.contact.ContactId;
import com.garvivan.services.rcs.groupdelivery.GroupDeliveryInfo;

import java.util.Set;

public abstract class GroupChatListener {

    public abstract void onStateChanged(String chatId, GroupChat.State state,
            GroupChat.ReasonCode reasonCode);

    public abstract void onComposingEvent(String chatId, ContactId contact, boolean status);

    public abstract void onMessageStatusChanged(String chatId, String mimeType, String msgId,
            ChatLog.Message.Content.Status status, ChatLog.Message.Content.ReasonCode reasonCode);

    public abstract void onMessageGroupDeliveryInfoChanged(String chatId, ContactId contact,
            String msgId, String mimeType, GroupDeliveryInfo.Status status,
            GroupDeliveryInfo.ReasonCode reasonCode);

    public abstract void onParticipantStatusChanged(String chatId, ContactId contact,
            GroupChat.ParticipantStatus status);

    public abstract void onDeleted(Set<String> chatIds);

    public abstract void onMessagesDeleted(String chatId, Set<String> msgIds);
}
