/*
 * Thumbnail bubble for a file transfer that failed; the shared action button becomes a retry
 * button. setMessage first binds through the base class and then loads the thumbnail with a Glide
 * RequestManager made in the constructor. Next it decorates the retry button and starts a new
 * FileErrorHandler with the message, the conversation's IM conversation id and that button.
 */
package com.sonyericsson.conversations.messages.itemview.file;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.model.Message;

/**
 * Implementation for a visual file message whose transfer failed.
 */
public class ContentVisualFileMessageError extends ContentVisualFileMessage {

    private ImageButton mRetryButton;
    private RequestManager mRequestManager;

    public ContentVisualFileMessageError(Context context) {
        super(context);
        init(context);
    }

    public ContentVisualFileMessageError(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ContentVisualFileMessageError(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Created in every constructor, before inflation finishes, so it is ready for the first
        // setMessage.
        mRequestManager = Glide.with(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The retry button is the base class's action button, so super.onFinishInflate must run
        // first to look it up.
        mRetryButton = getFileMessageActionButton();
        mRetryButton.setBackgroundResource(R.drawable.ripple_retry_file_transfer);
    }

    @Override
    public void setMessage(Message message, ConversationId conversationId) {
        super.setMessage(message, conversationId);

        FileDecorator.decorateThumbnail(mRequestManager, mJoynMessage, getImageView());

        FileDecorator.decorateRetryButton(mJoynMessage, conversationId, mRetryButton);

        FileErrorHandler errorHandler = new FileErrorHandler(getContext(), mJoynMessage,
                conversationId.getImConversationId(), mRetryButton);
        errorHandler.startErrorHandling();
    }
}
