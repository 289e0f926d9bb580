// Stand-in of the RCS service client API: a chat message as the chat message log holds it.
package com.garvivan.services.rcs.chat;

import android.content.ContentValues;
import android.net.Uri;

import com.garvivan.services.rcs.contact.ContactId;

public class ChatMessage {

    private final ContentValues mRow;

    ChatMessage(ContentValues row) {
        mRow = row;
    }

    public ContactId getRemoteContact() {
        String contact = mRow.getAsString("contact");
        return contact == null ? null : new ContactId(contact);
    }

    public String getChatId() {
        return mRow.getAsString("chat_id");
    }

    public String getContent() {
        return mRow.getAsString("content");
    }

    public Uri getSharedLocationPicture() {
        String picture = mRow.getAsString("location_picture");
        return picture == null ? null : Uri.parse(picture);
    }

    public ChatLog.Message.Content.Status getStatus() {
        return ChatLog.Message.Content.Status.values()[mRow.getAsInteger("status")];
    }

    public ChatLog.Message.Content.ReasonCode getReasonCode() {
        return ChatLog.Message.Content.ReasonCode.values()[mRow.getAsInteger("reason_code")];
    }

    public long getTimestamp() {
        return mRow.getAsLong("timestamp");
    }

    public long getTimestampSent() {
        return mRow.getAsLong("timestamp_sent");
    }
}
