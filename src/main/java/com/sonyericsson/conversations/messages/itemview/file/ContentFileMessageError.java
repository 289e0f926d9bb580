/*
 * Binds a failed file message and adds a retry button under the generic file layout. After the
 * base class binds the message, the retry button is decorated. It is then handed, together with
 * the conversation's IM conversation id, to a new FileErrorHandler, which starts the error
 * handling.
 */
package com.sonyericsson.conversations.messages.itemview.file;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.model.Message;

/**
 * Implementation for a failed incoming or outgoing file message.
 */
public class ContentFileMessageError extends ContentFileMessage {

    private ImageButton mRetryButton;

    public ContentFileMessageError(Context context) {
        super(context);
    }

    public ContentFileMessageError(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentFileMessageError(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mRetryButton = (ImageButton) findViewById(R.id.retry_button);
    }

    @Override
    public void setMessage(Message message, ConversationId conversationId) {
        // super must run first because it stores mJoynMessage, which both calls below read.
        super.setMessage(message, conversationId);

        FileDecorator.decorateRetryButton(mJoynMessage, conversationId, mRetryButton);

        FileErrorHandler errorHandler = new FileErrorHandler(getContext(), mJoynMessage,
                conversationId.getImConversationId(), mRetryButton);
        errorHandler.startErrorHandling();
    }
}
