// Stand-in of the RCS service client API: told of the events of one to one chats.
package com.garvivan.services.rcs.chat;

import android.net.Uri;

import com.garvivan.services.rcs.contact.ContactId;

import java.util.Set;

public abstract class OneToOneChatListener {

    public abstract void onMessageStatusChanged(ContactId contact, String mimeType, String msgId,
            ChatLog.Message.Content.Status status, ChatLog.Message.Content.ReasonCode reasonCode);

    public abstract void onComposingEvent(ContactId contact, boolean status);

    public abstract void onMessagesDeleted(ContactId contact, Set<String> msgIds);

    public abstract void onLocationPictureReady(String msgId, Uri content);
}
