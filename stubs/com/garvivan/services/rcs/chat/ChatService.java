// Stand-in of the RCS service client API: the chat service. What a client sends goes into the
// chat message and group chat logs of RcsLogProvider; as there is no network behind it, a message
// counts as sent while the service is registered and stays queued otherwise.
package com.garvivan.services.rcs.chat;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import com.garvivan.services.rcs.RcsGenericException;
import com.garvivan.services.rcs.RcsLogProvider;
import com.garvivan.services.rcs.RcsMaxAllowedSessionLimitReachedException;
import com.garvivan.services.rcs.RcsPermissionDeniedException;
import com.garvivan.services.rcs.RcsPersistentStorageException;
import com.garvivan.services.rcs.RcsService;
import com.garvivan.services.rcs.RcsServiceControl;
import com.garvivan.services.rcs.RcsServiceException;
import com.garvivan.services.rcs.RcsServiceListener;
import com.garvivan.services.rcs.RcsServiceNotAvailableException;
import com.garvivan.services.rcs.RcsServiceNotRegisteredException;
import com.garvivan.services.rcs.contact.ContactId;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

public class ChatService extends RcsService {

    final Set<OneToOneChatListener> mOneToOneChatListeners = new CopyOnWriteArraySet<>();

    final Set<GroupChatListener> mGroupChatListeners = new CopyOnWriteArraySet<>();

    public ChatService(Context ctx, RcsServiceListener listener) {
        super(ctx, listener);
    }

    ContentResolver resolver() {
        return mCtx.getContentResolver();
    }

    ChatServiceConfiguration configuration() {
        return new ChatServiceConfiguration(RcsServiceControl.getProvisioning(mCtx));
    }

    ChatLog.Message.Content.Status sendStatus() throws RcsServiceNotAvailableException {
        return isServiceRegistered()
                ? ChatLog.Message.Content.Status.SENT : ChatLog.Message.Content.Status.QUEUED;
    }

    /**
     * Logs an outgoing text message of a chat and returns its id.
     */
    String addMessage(String chatId, ContactId contact, String text,
            ChatLog.Message.Content.Status status) throws RcsPersistentStorageException {
        String msgId = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("msg_id", msgId);
        values.put("chat_id", chatId);
        values.put("contact", contact == null ? null : contact.toString());
        values.put("direction", Direction.OUTGOING.toInt());
        values.put("mime_type", "text/plain");
        values.put("content", text);
        values.put("status", status.toInt());
        values.put("timestamp", now);
        values.put("timestamp_sent", now);
        RcsLogProvider.insert(resolver(), ChatLog.Message.CONTENT_URI, values);
        return msgId;
    }

    boolean isRcsContact(ContactId contact) throws RcsPersistentStorageException {
        return !RcsLogProvider.rows(resolver(), RcsLogProvider.uri("contact"), "contact=?",
                contact.toString()).isEmpty();
    }

    public ChatServiceConfiguration getConfiguration() throws RcsServiceNotAvailableException {
        checkConnected();
        return configuration();
    }

    public OneToOneChat getOneToOneChat(ContactId contact) throws RcsServiceNotAvailableException {
        checkConnected();
        return new OneToOneChat(this, contact);
    }

    public GroupChat getGroupChat(String chatId) throws RcsServiceNotAvailableException {
        checkConnected();
        return new GroupChat(this, chatId);
    }

    public GroupChat initiateGroupChat(Set<ContactId> contacts, String subject)
            throws RcsServiceNotAvailableException, RcsServiceNotRegisteredException,
            RcsPermissionDeniedException, RcsPersistentStorageException,
            RcsMaxAllowedSessionLimitReachedException, RcsGenericException {
        if (!isServiceRegistered()) {
            throw new RcsServiceNotRegisteredException("The RCS service is not registered");
        }
        String chatId = UUID.randomUUID().toString();
        ContentValues values = new ContentValues();
        values.put("chat_id", chatId);
        values.put("subject", subject);
        values.put("participants", GroupChat.asParticipants(contacts,
                GroupChat.ParticipantStatus.INVITED));
        values.put("state", GroupChat.State.STARTED.toInt());
        values.put("direction", Direction.OUTGOING.toInt());
        values.put("timestamp", System.currentTimeMillis());
        RcsLogProvider.insert(resolver(), ChatLog.GroupChat.CONTENT_URI, values);
        for (GroupChatListener listener : mGroupChatListeners) {
            listener.onStateChanged(chatId, GroupChat.State.STARTED,
                    GroupChat.ReasonCode.UNSPECIFIED);
        }
        return new GroupChat(this, chatId);
    }

    public boolean isAllowedToInitiateGroupChat() throws RcsServiceException {
        return isServiceRegistered();
    }

    public boolean isAllowedToInitiateGroupChat(ContactId contact) throws RcsServiceException {
        return isServiceRegistered() && isRcsContact(contact);
    }

    public ChatMessage getChatMessage(String msgId) throws RcsServiceException {
        checkConnected();
        return new ChatMessage(RcsLogProvider.row(resolver(),
                Uri.withAppendedPath(ChatLog.Message.CONTENT_URI, msgId)));
    }

    public void markMessageAsRead(String msgId)
            throws RcsServiceNotAvailableException, RcsPersistentStorageException,
            RcsGenericException {
        checkConnected();
        ContentValues values = new ContentValues();
        values.put("read_status", ReadStatus.READ.toInt());
        RcsLogProvider.update(resolver(), Uri.withAppendedPath(ChatLog.Message.CONTENT_URI, msgId),
                values, null);
    }

    public void deleteMessage(String msgId)
            throws RcsServiceNotAvailableException, RcsGenericException {
        checkConnected();
        try {
            Uri uri = Uri.withAppendedPath(ChatLog.Message.CONTENT_URI, msgId);
            ContentValues row = RcsLogProvider.row(resolver(), uri);
            RcsLogProvider.delete(resolver(), uri, null);
            String chatId = row.getAsString("chat_id");
            if (chatId.equals(row.getAsString("contact"))) {
                for (OneToOneChatListener listener : mOneToOneChatListeners) {
                    listener.onMessagesDeleted(new ContactId(chatId),
                            Collections.singleton(msgId));
                }
            } else {
                for (GroupChatListener listener : mGroupChatListeners) {
                    listener.onMessagesDeleted(chatId, Collections.singleton(msgId));
                }
            }
        } catch (RcsPersistentStorageException e) {
            throw new RcsGenericException(e);
        }
    }

    /**
     * Deletes the messages of a chat and returns their ids.
     */
    private Set<String> deleteMessages(String chatId) throws RcsGenericException {
        Set<String> msgIds = new HashSet<>();
        try {
            for (ContentValues row : RcsLogProvider.rows(resolver(), ChatLog.Message.CONTENT_URI,
                    "chat_id=?", chatId)) {
                msgIds.add(row.getAsString("msg_id"));
            }
            RcsLogProvider.delete(resolver(), ChatLog.Message.CONTENT_URI, "chat_id=?", chatId);
        } catch (RcsPersistentStorageException e) {
            throw new RcsGenericException(e);
        }
        return msgIds;
    }

    public void deleteOneToOneChat(ContactId contact)
            throws RcsServiceNotAvailableException, RcsGenericException {
        checkConnected();
        Set<String> msgIds = deleteMessages(contact.toString());
        for (OneToOneChatListener listener : mOneToOneChatListeners) {
            listener.onMessagesDeleted(contact, msgIds);
        }
    }

    public void deleteGroupChat(String chatId)
            throws RcsServiceNotAvailableException, RcsGenericException {
        checkConnected();
        deleteMessages(chatId);
        try {
            RcsLogProvider.delete(resolver(),
                    Uri.withAppendedPath(ChatLog.GroupChat.CONTENT_URI, chatId), null);
        } catch (RcsPersistentStorageException e) {
            throw new RcsGenericException(e);
        }
        for (GroupChatListener listener : mGroupChatListeners) {
            listener.onDeleted(Collections.singleton(chatId));
        }
    }

    public void clearMessageDeliveryExpiration(Set<String> msgIds)
            throws RcsServiceNotAvailableException, RcsPersistentStorageException,
            RcsGenericException {
        checkConnected();
        ContentValues values = new ContentValues();
        values.put("expired_delivery", 0);
        for (String msgId : msgIds) {
            RcsLogProvider.update(resolver(),
                    Uri.withAppendedPath(ChatLog.Message.CONTENT_URI, msgId), values, null);
        }
    }

    /**
     * Ends the wait for delivery of the messages sent to the contact, as the delivery timeout
     * would, and tells so by the broadcast the service sends then.
     */
    public void expireDeliveryTimeout(ContactId contact)
            throws RcsServiceNotAvailableException, RcsGenericException {
        checkConnected();
        ContentValues values = new ContentValues();
        values.put("expired_delivery", 1);
        try {
            RcsLogProvider.update(resolver(), ChatLog.Message.CONTENT_URI, values,
                    "chat_id=? AND direction=? AND status=?", contact.toString(),
                    String.valueOf(Direction.OUTGOING.toInt()),
                    String.valueOf(ChatLog.Message.Content.Status.SENT.toInt()));
        } catch (RcsPersistentStorageException e) {
            throw new RcsGenericException(e);
        }
        mCtx.sendBroadcast(new Intent("com.garvivan.services.rcs.chat.action.DELIVERY_EXPIRED")
                .putExtra("contact", (Parcelable) contact));
    }

    public boolean isOngoingRcsConversation(ContactId contact)
            throws RcsServiceNotAvailableException, RcsGenericException {
        checkConnected();
        try {
            return !RcsLogProvider.rows(resolver(), ChatLog.Message.CONTENT_URI, "chat_id=?",
                    contact.toString()).isEmpty();
        } catch (RcsPersistentStorageException e) {
            throw new RcsGenericException(e);
        }
    }

    public void addEventListener(OneToOneChatListener listener)
            throws RcsServiceNotAvailableException {
        checkConnected();
        mOneToOneChatListeners.add(listener);
    }

    public void addEventListener(GroupChatListener listener)
            throws RcsServiceNotAvailableException {
        checkConnected();
        mGroupChatListeners.add(listener);
    }

    public void removeEventListener(OneToOneChatListener listener)
            throws RcsServiceNotAvailableException {
        checkConnected();
        mOneToOneChatListeners.remove(listener);
    }

    public void removeEventListener(GroupChatListener listener)
            throws RcsServiceNotAvailableException {
        checkConnected();
        mGroupChatListeners.remove(listener);
    }
}
