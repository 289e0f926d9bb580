/*
 * Thumbnail bubble for an incoming file whose thumbnail is present but whose transfer has not been
 * accepted yet; the shared action button becomes an accept button. setMessage chooses the button's
 * background from the MIME type. It then starts a new FileInviteHandler with the activity's
 * fragment manager, the context, the message, the conversation and the button. Last, it loads the
 * invite thumbnail through a Glide RequestManager made in the constructor.
 */
package com.sonyericsson.conversations.messages.itemview.file;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.mms.ContentType;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.model.Message;

/**
 * Implementation for an incoming visual file message with just the thumbnail downloaded.
 */
public class ContentVisualFileMessageInvite extends ContentVisualFileMessage {

    private ImageButton mAcceptButton;
    private RequestManager mRequestManager;

    public ContentVisualFileMessageInvite(Context context) {
        super(context);
        init(context);
    }

    public ContentVisualFileMessageInvite(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ContentVisualFileMessageInvite(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mRequestManager = Glide.with(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mAcceptButton = getFileMessageActionButton();
    }

    @Override
    public void setMessage(Message message, ConversationId conversationId) {
        super.setMessage(message, conversationId);

        String mimeType = mJoynMessage.getMimeType();
        // The empty check guards against null or empty MIME types. For example, "video/mp4" gets
        // the video download background, while "image/jpeg" or a null type gets the generic one.
        if (!TextUtils.isEmpty(mimeType)
                && ContentType.isVideoType(mimeType)) {
            mAcceptButton.setBackgroundResource(R.drawable.ripple_download_video_file);
        } else {
            mAcceptButton.setBackgroundResource(R.drawable.ripple_download_file_transfer);
        }

        // Requires an Activity context; any other context fails this cast.
        Activity activity = (Activity) getContext();
        FileInviteHandler fileInviteHandler = new FileInviteHandler(activity.getFragmentManager(),
                getContext(), mJoynMessage, mConversationId, mAcceptButton);
        fileInviteHandler.startInviteHandling();

        FileDecorator.decorateInviteThumbnail(mRequestManager, mJoynMessage, getImageView());
    }

    /**
     * Overridden to ignore the listener, so the base class's stored long-press listener stays null
     * and the container gets no context-menu listener.
     */
    @Override
    public void setOnObjectLongPressedListener(View.OnCreateContextMenuListener listener) {
        // Not supported
    }
}
