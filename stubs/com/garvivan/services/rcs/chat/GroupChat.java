// Stand-in of the RCS service client API: a group chat as the group chat log holds it (see
// ChatService). Its participants are kept as "contact=status,..." with the ParticipantStatus
// values.
package com.garvivan.services.rcs.chat;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.garvivan.services.rcs.RcsGenericException;
import com.garvivan.services.rcs.RcsLogProvider;
import com.garvivan.services.rcs.RcsPermissionDeniedException;
import com.garvivan.services.rcs.RcsPersistentStorageException;
import com.garvivan.services.rcs.RcsServiceException;
import com.garvivan.services.rcs.RcsServiceNotAvailableException;
import com.garvivan.services.rcs.contact.ContactId;
import com.garvivan.services.rcs.groupdelivery.GroupDeliveryInfo;
import com.garvivan.services.rcs.groupdelivery.GroupDeliveryInfoLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupChat {

    public enum State {
        INVITED, INITIATING, STARTED, ABORTED, FAILED, ACCEPTING;

        public int toInt() {
            return ordinal();
        }
    }

    public enum ReasonCode {
        UNSPECIFIED, ABORTED_BY_USER, ABORTED_BY_REMOTE, ABORTED_BY_INACTIVITY,
        REJECTED_BY_SECONDARY_DEVICE, REJECTED_MAX_CHATS, REJECTED_SPAM, REJECTED_BY_TIMEOUT,
        REJECTED_BY_SYSTEM, REJECTED_BY_REMOTE, FAILED_INITIATION;

        public int toInt() {
            return ordinal();
        }
    }

    public enum ParticipantStatus {
        INVITE_QUEUED, INVITING, INVITED, CONNECTED, DISCONNECTED, DEPARTED, FAILED, DECLINED,
        TIMEOUT;

        public int toInt() {
            return ordinal();
        }

        public static ParticipantStatus valueOf(int value) {
            return values()[value];
        }
    }

    private final ChatService mService;

    private final String mChatId;

    GroupChat(ChatService service, String chatId) {
        mService = service;
        mChatId = chatId;
    }

    static String asParticipants(Set<ContactId> contacts, ParticipantStatus status) {
        List<String> participants = new ArrayList<>();
        for (ContactId contact : contacts) {
            participants.add(contact + "=" + status.toInt());
        }
        return TextUtils.join(",", participants);
    }

    private Uri uri() {
        return Uri.withAppendedPath(ChatLog.GroupChat.CONTENT_URI, mChatId);
    }

    private ContentValues row() throws RcsPersistentStorageException {
        return RcsLogProvider.row(mService.resolver(), uri());
    }

    private void setState(State state, ReasonCode reasonCode) throws RcsGenericException {
        ContentValues values = new ContentValues();
        values.put("state", state.toInt());
        values.put("reason_code", reasonCode.toInt());
        try {
            RcsLogProvider.update(mService.resolver(), uri(), values, null);
        } catch (RcsPersistentStorageException e) {
            throw new RcsGenericException(e);
        }
        for (GroupChatListener listener : mService.mGroupChatListeners) {
            listener.onStateChanged(mChatId, state, reasonCode);
        }
    }

    public String getChatId() {
        return mChatId;
    }

    public ContactId getRemoteContact() throws RcsPersistentStorageException {
        String contact = row().getAsString("contact");
        return contact == null ? null : new ContactId(contact);
    }

    public State getState() throws RcsPersistentStorageException {
        return State.values()[row().getAsInteger("state")];
    }

    public ReasonCode getReasonCode() throws RcsPersistentStorageException {
        return ReasonCode.values()[row().getAsInteger("reason_code")];
    }

    public String getSubject() throws RcsPersistentStorageException {
        return row().getAsString("subject");
    }

    public long getTimestamp() throws RcsPersistentStorageException {
        return row().getAsLong("timestamp");
    }

    public Map<ContactId, ParticipantStatus> getParticipants()
            throws RcsPersistentStorageException, RcsGenericException {
        Map<ContactId, ParticipantStatus> participants = new LinkedHashMap<>();
        String value = row().getAsString("participants");
        if (!TextUtils.isEmpty(value)) {
            for (String participant : value.split(",")) {
                String[] info = participant.split("=");
                participants.put(new ContactId(info[0]),
                        ParticipantStatus.valueOf(Integer.parseInt(info[1])));
            }
        }
        return participants;
    }

    public int getMaxParticipants() throws RcsGenericException {
        return mService.configuration().getGroupChatMaxParticipants();
    }

    public void inviteParticipants(Set<ContactId> contacts)
            throws RcsServiceNotAvailableException, RcsPermissionDeniedException,
            RcsPersistentStorageException, RcsGenericException {
        String participants = row().getAsString("participants");
        String invited = asParticipants(contacts, ParticipantStatus.INVITED);
        ContentValues values = new ContentValues();
        values.put("participants", TextUtils.isEmpty(participants)
                ? invited : participants + "," + invited);
        RcsLogProvider.update(mService.resolver(), uri(), values, null);
        for (ContactId contact : contacts) {
            for (GroupChatListener listener : mService.mGroupChatListeners) {
                listener.onParticipantStatusChanged(mChatId, contact, ParticipantStatus.INVITED);
            }
        }
    }

    /**
     * Logs the message and, for each participant, its delivery, which no one reports yet.
     */
    public void sendMessage(String text)
            throws RcsServiceNotAvailableException, RcsPermissionDeniedException,
            RcsPersistentStorageException, RcsGenericException {
        ChatLog.Message.Content.Status status = mService.sendStatus();
        String msgId = mService.addMessage(mChatId, null, text, status);
        for (ContactId participant : getParticipants().keySet()) {
            ContentValues values = new ContentValues();
            values.put("id", msgId);
            values.put("chat_id", mChatId);
            values.put("contact", participant.toString());
            values.put("status", GroupDeliveryInfo.Status.NOT_DELIVERED.toInt());
            RcsLogProvider.insert(mService.resolver(), GroupDeliveryInfoLog.CONTENT_URI, values);
        }
        for (GroupChatListener listener : mService.mGroupChatListeners) {
            listener.onMessageStatusChanged(mChatId, "text/plain", msgId, status,
                    ChatLog.Message.Content.ReasonCode.UNSPECIFIED);
        }
    }

    /**
     * Opening a group chat the user is invited to accepts the invitation.
     */
    public void openChat() throws RcsServiceNotAvailableException, RcsGenericException {
        try {
            if (getState() == State.INVITED) {
                setState(State.STARTED, ReasonCode.UNSPECIFIED);
            }
        } catch (RcsPersistentStorageException e) {
            throw new RcsGenericException(e);
        }
    }

    /**
     * The composing state goes to the participants only; the stand-in has no network to send it
     * on.
     */
    public void setComposingStatus(boolean composing) {
    }

    public void leave() throws RcsServiceNotAvailableException, RcsPersistentStorageException,
            RcsGenericException {
        setState(State.ABORTED, ReasonCode.ABORTED_BY_USER);
    }

    public boolean isAllowedToSendMessage() throws RcsServiceException {
        return mService.isServiceRegistered() && getState() == State.STARTED;
    }

    public boolean isAllowedToInviteParticipants() throws RcsServiceException {
        return isAllowedToSendMessage() && getParticipants().size() < getMaxParticipants();
    }

    public boolean isAllowedToLeave() throws RcsServiceException {
        State state = getState();
        return state == State.STARTED || state == State.INVITED;
    }
}
