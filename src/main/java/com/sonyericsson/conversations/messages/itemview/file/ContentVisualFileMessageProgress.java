/*
 * Shows a visual file message whose transfer is still in progress, pairing its thumbnail with a
 * cancel button. onFinishInflate must run before setMessage, because it takes the inherited action
 * button and restyles it as the cancel button that setMessage later hands to FileDecorator. Each
 * setMessage call rebuilds the cancel handling for the current message and picks a thumbnail
 * source by message direction.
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
 * A {@link ContentVisualFileMessage} where the visual content is accompanied by a cancel button.
 */
public class ContentVisualFileMessageProgress extends ContentVisualFileMessage {
    private ImageButton mCancelButton;
    private RequestManager mRequestManager;

    public ContentVisualFileMessageProgress(Context context) {
        super(context);
        init(context);
    }

    public ContentVisualFileMessageProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ContentVisualFileMessageProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // A single Glide request manager is bound to the view's context here and reused for every
        // thumbnail load this view makes.
        mRequestManager = Glide.with(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mCancelButton = getFileMessageActionButton();
        mCancelButton.setBackgroundResource(R.drawable.ripple_cancel_file_transfer);
    }

    @Override
    public void setMessage(Message message, ConversationId convId) {
        super.setMessage(message, convId);
        FileDecorator.decorateCancelButton(mJoynMessage, convId.getImConversationId(),
                mCancelButton);

        // Received messages get a blurred preview of the file icon held in message storage, while
        // sent ones are thumbnailed from the first slide of the message's own slideshow.
        if (mJoynMessage.isReceivedMessage()) {
            FileDecorator.decorateInviteThumbnail(mRequestManager, mJoynMessage, getImageView());
        } else {
            FileDecorator.decorateThumbnail(mRequestManager, mJoynMessage, getImageView());
        }
    }
}
