/*
 * Binds an incoming file message that is waiting to be accepted, and adds an accept button under
 * the generic file layout. Each setMessage builds a new FileInviteHandler from the activity's
 * fragment manager, the activity, the message, the conversation and the accept button, and then
 * starts it.
 */
package com.sonyericsson.conversations.messages.itemview.file;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.model.Message;

/**
 * Implementation for an incoming file message that has been retrieved, but not accepted yet.
 */
public class ContentFileMessageInvite extends ContentFileMessage {
    private ImageButton mAcceptButton;

    public ContentFileMessageInvite(Context context) {
        super(context);
    }

    public ContentFileMessageInvite(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentFileMessageInvite(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mAcceptButton = (ImageButton) findViewById(R.id.file_message_invite_accept_button);
    }

    @Override
    public void setMessage(Message message, ConversationId conversationId) {
        super.setMessage(message, conversationId);

        // The view's context is cast to Activity, so this view only works when inflated with an
        // Activity context; any other context throws ClassCastException here.
        Activity activity = (Activity) getContext();
        FileInviteHandler fileInviteHandler = new FileInviteHandler(activity.getFragmentManager(),
                activity, mJoynMessage, mConversationId, mAcceptButton);
        fileInviteHandler.startInviteHandling();
    }
}
