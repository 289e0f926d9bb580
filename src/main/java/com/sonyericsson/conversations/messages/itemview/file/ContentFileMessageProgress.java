/*
 * Binds a file message whose transfer is in progress and adds a cancel button under the generic
 * file layout. After the base class binds the message and conversation, the cancel button is
 * decorated using the message and the conversation's IM conversation id.
 */
package com.sonyericsson.conversations.messages.itemview.file;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.model.Message;

public class ContentFileMessageProgress extends ContentFileMessage {
    private ImageButton mCancelButton;

    public ContentFileMessageProgress(Context context) {
        super(context);
    }

    public ContentFileMessageProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentFileMessageProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mCancelButton = (ImageButton) findViewById(R.id.cancel_button);
    }

    @Override
    public void setMessage(Message message, ConversationId conversationId) {
        super.setMessage(message, conversationId);

        // Reads mConversationId, which super.setMessage sets, so the super call must stay first.
        FileDecorator.decorateCancelButton(mJoynMessage, mConversationId.getImConversationId(),
                mCancelButton);
    }
}
