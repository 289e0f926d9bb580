// Stand-in of the RCS service client API: the chat with one contact (see ChatService).
package com.garvivan.services.rcs.chat;

import android.content.ContentValues;
import android.net.Uri;

import com.garvivan.services.rcs.RcsGenericException;
import com.garvivan.services.rcs.RcsLogProvider;
import com.garvivan.services.rcs.RcsPermissionDeniedException;
import com.garvivan.services.rcs.RcsPersistentStorageException;
import com.garvivan.services.rcs.RcsServiceException;
import com.garvivan.services.rcs.RcsServiceNotAvailableException;
import com.garvivan.services.rcs.contact.ContactId;

public class OneToOneChat {

    private final ChatService mService;

    private final ContactId mContact;

    OneToOneChat(ChatService service, ContactId contact) {
        mService = service;
        mContact = contact;
    }

    private void notifyStatus(String msgId, ChatLog.Message.Content.Status status) {
        for (OneToOneChatListener listener : mService.mOneToOneChatListeners) {
            listener.onMessageStatusChanged(mContact, "text/plain", msgId, status,
                    ChatLog.Message.Content.ReasonCode.UNSPECIFIED);
        }
    }

    public boolean isAllowedToSendMessage() throws RcsServiceException {
        return mService.isServiceRegistered() && mService.isRcsContact(mContact);
    }

    public void sendMessage(String text)
            throws RcsServiceNotAvailableException, RcsPermissionDeniedException,
            RcsPersistentStorageException, RcsGenericException {
        ChatLog.Message.Content.Status status = mService.sendStatus();
        notifyStatus(mService.addMessage(mContact.toString(), mContact, text, status), status);
    }

    public void resendMessage(String msgId)
            throws RcsServiceNotAvailableException, RcsPersistentStorageException,
            RcsGenericException {
        ChatLog.Message.Content.Status status = mService.sendStatus();
        ContentValues values = new ContentValues();
        values.put("status", status.toInt());
        values.put("timestamp_sent", System.currentTimeMillis());
        RcsLogProvider.update(mService.resolver(),
                Uri.withAppendedPath(ChatLog.Message.CONTENT_URI, msgId), values, null);
        notifyStatus(msgId, status);
    }

    /**
     * Opening accepts a chat the contact started; the stand-in has no network to start one.
     */
    public void openChat() {
    }

    /**
     * The composing state goes to the contact only; the stand-in has no network to send it on.
     */
    public void setComposingStatus(boolean composing) {
    }
}
