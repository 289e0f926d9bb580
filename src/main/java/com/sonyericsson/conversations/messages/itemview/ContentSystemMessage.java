/*
 * Renders a group-chat membership event as one line of text: the event's formatted timestamp, a
 * comma, and a sentence saying who joined or left. setMessage reads the event kind from the
 * wrapped message and casts the inner payload to the matching joined or left event type. It then
 * asks the contact API whether the event's contact is the local user, which chooses between the
 * fixed "you" string and a string formatted with the other member's display name. The text view is
 * looked up on every call, so the inflated layout must contain chat_system_message_text.
 */
package com.sonyericsson.conversations.messages.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.contact.ContactManager;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.model.JoynMessage;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.ui.MessageContent;
import com.sonyericsson.conversations.ui.util.DateFormatter;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.jms.contact.ImContactApi;
import com.velnenor.jms.message.ImGroupChatJoinedMessage;
import com.velnenor.jms.message.ImGroupChatLeftMessage;
import com.velnenor.jms.message.ImMessageStorageApi;

public class ContentSystemMessage extends RelativeLayout implements MessageContent {

    public ContentSystemMessage(Context context) {
        super(context);
    }

    public ContentSystemMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentSystemMessage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setMessage(Message message, ConversationId conversationId) {
        // The cast throws ClassCastException for any other Message subtype, so only JoynMessage
        // instances can be bound here.
        JoynMessage joynMessage = (JoynMessage) message;

        TextView textView = (TextView) findViewById(R.id.chat_system_message_text);
        ContactManager contactManager = ApiHolder.getApis().getContactManager();
        ImContactApi contactApi = ApiHolder.getApis().getImContactApi();

        ImMessageStorageApi.ImMessageType imMsgType = joynMessage.mImMsgType;

        StringBuilder builder = new StringBuilder();
        // Each handled case appends in the same order, time, then ", ", then the sentence, giving
        // for example "<formatted time>, <joined text with the member's name filled in>".
        switch (imMsgType) {
            case GROUP_CHAT_EVENT_JOINED:
                ImGroupChatJoinedMessage imJoinedMessage =
                        (ImGroupChatJoinedMessage) joynMessage.mImMsg;
                builder.append(DateFormatter.getFormatter(getContext()).format(
                      imJoinedMessage.mTimestamp, false));
                builder.append(", ");

                // The local user gets the fixed string. Anyone else has their contact converted to
                // a string, resolved to a display name with a fallback, and substituted into the
                // format string.
                if (contactApi.isMe(imJoinedMessage.mContact)) {
                    builder.append(getContext().getString(R.string.conversations_strings_joyn_you_have_joined_txt));
                } else {
                    String name = contactManager
                            .getDisplayNameWithFallback(imJoinedMessage.mContact.toString())
                            .toString();
                    builder.append(getContext().getString(R.string.conversations_strings_joyn_x_has_joined_txt, name));
                }
                break;
            case GROUP_CHAT_EVENT_LEFT:
                ImGroupChatLeftMessage imLeftMessage =
                        (ImGroupChatLeftMessage) joynMessage.mImMsg;
                builder.append(DateFormatter.getFormatter(getContext()).format(
                      imLeftMessage.mTimestamp, false));
                builder.append(", ");

                if (contactApi.isMe(((ImGroupChatLeftMessage) joynMessage.mImMsg).mContact)) {
                    builder.append(getContext().getString(R.string.conversations_strings_joyn_you_have_left_txt));
                } else {
                    String name = contactManager
                            .getDisplayNameWithFallback(imLeftMessage.mContact.toString())
                            .toString();
                    builder.append(getContext().getString(R.string.conversations_strings_joyn_x_has_left_txt, name));
                }
                break;
            // For any other event type the case is reported. If that call returns, the builder is
            // still empty and the view shows no text.
            default:
                ErrorUtil.handleUnsupportedCase("Unknown message event: " + imMsgType);
        }

        textView.setText(builder);
    }
}
